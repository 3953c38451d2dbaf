/*
 * One Configuration feeds both the config center given to the group and identity plug-ins and the
 * token server client. The client's calls run in a fixed sequence: the delegation token is
 * obtained, renewed and then cancelled, and it is not used again after cancellation; STS
 * credentials are requested last, before the client is closed.
 */
package com.huawei.guardian.example;

import com.huawei.cloud.dalf.lakecat.client.HadoopConfigCenter;
import com.huawei.cloud.dalf.lakecat.client.hiveclient.group.GuardianUserGroupManager;
import com.huawei.cloud.dalf.lakecat.client.identity.GuardianIdentityGenerator;
import com.huawei.cloud.dalf.lakecat.client.identity.Identity;
import com.huawei.guardian.token.server.client.LoadBalanceTokenServerClientImpl;
import com.huawei.guardian.token.server.client.TokenServerClient;

import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;

/**
 * Does the host client's part: starts both plug-ins with a HadoopConfigCenter and prints what they
 * return, then calls the library for a delegation token and STS credentials.
 */
public class HostClientExample {

    public static void main(String[] args) throws Exception {
        // Without a configuration file the usage line is printed and the process exits with status
        // 1.
        if (args.length < 1) {
            System.err.println("Usage: HostClientExample <hadoop configuration file> [user ...]");
            System.exit(1);
        }
        Configuration conf = new Configuration();
        // The named file is added on top of the default resources that a new Hadoop Configuration
        // loads.
        conf.addResource(new Path(args[0]));
        HadoopConfigCenter configCenter = new HadoopConfigCenter(conf);

        GuardianUserGroupManager groupManager = new GuardianUserGroupManager();
        groupManager.initialize(configCenter);
        // Arguments after the file are user names; with none, no group lookups are made.
        for (int i = 1; i < args.length; i++) {
            System.out.println("groups of " + args[i] + ": " + groupManager.getGroupNames(args[i]));
        }
        GuardianIdentityGenerator identityGenerator = new GuardianIdentityGenerator();
        identityGenerator.initialize(configCenter);
        Identity identity = identityGenerator.generateIdentity();
        // generateIdentity can return null, in which case null is printed in place of the token
        // list.
        System.out.println("identity token list: " + (identity == null ? null : identity.getTokenList()));

        TokenServerClient client = new LoadBalanceTokenServerClientImpl();
        client.init(conf);
        // The current user's short name is passed when the token is requested.
        Token<?> token = client.getDelegationToken(UserGroupInformation.getCurrentUser().getShortUserName());
        System.out.println("delegation token: " + token);
        // The renewed expiry is read as epoch milliseconds and turned into a Date for printing.
        System.out.println("renewed, expires: " + new Date(client.renewDelegationToken(token, conf)));
        client.cancelDelegationToken(token, conf);
        System.out.println("cancelled; canonical service name: " + client.getCanonicalServiceName());
        // Region, bucket and prefix are sample values.
        System.out.println("STS credentials: " + client.getSTS("sample-region", "sample-bucket", "sample/prefix"));
        client.close();
    }
}

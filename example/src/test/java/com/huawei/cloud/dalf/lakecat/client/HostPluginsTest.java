/*
 * A single token server and config center are shared by all cases through static fields set in
 * startServer. The cases run by their Order numbers, so the group and identity cases find the
 * server running before the fourth case stops it; stopServer still runs once all cases are done.
 */
package com.huawei.cloud.dalf.lakecat.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.cloud.dalf.lakecat.client.exception.LakeFormationLakeCatClientException;
import com.huawei.cloud.dalf.lakecat.client.hiveclient.group.GuardianUserGroupManager;
import com.huawei.cloud.dalf.lakecat.client.identity.GuardianIdentityGenerator;
import com.huawei.cloud.dalf.lakecat.client.identity.Identity;
import com.huawei.guardian.token.server.TokenServer;
import com.huawei.guardian.token.server.client.ClientConstants;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.Groups;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The two host plug-ins started as the host starts them, against the token server stand-in: groups
 * and identity. The last case stops the server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostPluginsTest {

    private static TokenServer server;

    private static HadoopConfigCenter configCenter;

    private static String user;

    @BeforeAll
    static void startServer() throws Exception {
        Configuration conf = new Configuration();
        // Port 0 lets the server bind any free port; the bound port is read back after start.
        conf.setInt(ClientConstants.TOKEN_SERVER_RPC_PORT, 0);
        server = new TokenServer(conf);
        server.start();
        // The client address can only be set after start, because only then is the bound port
        // known.
        conf.set(ClientConstants.TOKEN_SERVER_RPC_ADDRESS, "localhost:" + server.getConnectAddress().getPort());
        // The identity case expects this agency name to appear as "agency=agency-1" in the decoded
        // token.
        conf.set("lakeformation.end.tenant.agency.name", "agency-1");
        configCenter = new HadoopConfigCenter(conf);
        // The short name of the user running the tests, used both for the group lookup and for the
        // token check.
        user = UserGroupInformation.getCurrentUser().getShortUserName();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    @Order(1)
    void groupManagerReturnsTheUsersGroups() throws Exception {
        GuardianUserGroupManager groupManager = new GuardianUserGroupManager();
        groupManager.initialize(configCenter);
        List<String> groups = groupManager.getGroupNames(user);
        assertFalse(groups.isEmpty());
        // The plug-in's list must equal, in the same order, what Hadoop's group mapping gives for
        // the same configuration.
        assertEquals(Groups.getUserToGroupsMappingService(configCenter.getConf()).getGroups(user), groups);
    }

    @Test
    @Order(2)
    void pluginsRefuseAConfigCenterThatIsNotHadoops() {
        // An anonymous ConfigCenter is not a HadoopConfigCenter, and both plug-ins refuse it with
        // the host client's exception.
        ConfigCenter other = new ConfigCenter() { };
        assertThrows(LakeFormationLakeCatClientException.class, () -> new GuardianUserGroupManager().initialize(other));
        assertThrows(LakeFormationLakeCatClientException.class, () -> new GuardianIdentityGenerator().initialize(other));
    }

    @Test
    @Order(3)
    void identityCarriesTheTokenListForTheAgencyAndUser() {
        GuardianIdentityGenerator generator = new GuardianIdentityGenerator();
        generator.initialize(configCenter);
        Identity identity = generator.generateIdentity();
        // The list holds exactly one token, which is Base64 text of semicolon-separated fields.
        assertEquals(1, identity.getTokenList().size());
        String token = new String(Base64.getDecoder().decode(identity.getTokenList().get(0)), StandardCharsets.UTF_8);
        // Only the leading agency and user fields are checked, not the later caller and expiry
        // fields; the decoded token is the failure message.
        assertTrue(token.startsWith("agency=agency-1;user=" + user + ";"), token);
    }

    @Test
    @Order(4)
    void identityIsNullWhenTheServerIsDown() {
        GuardianIdentityGenerator generator = new GuardianIdentityGenerator();
        generator.initialize(configCenter);
        // The generator is initialized while the server still runs, so the null below comes from
        // generateIdentity finding no server to reach.
        server.stop();
        assertNull(generator.generateIdentity());
    }
}

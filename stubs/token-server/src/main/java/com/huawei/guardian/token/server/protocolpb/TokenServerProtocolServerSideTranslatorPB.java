package com.huawei.guardian.token.server.protocolpb;

import com.huawei.guardian.token.server.protocol.TokenServerProtocol;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.CancelDelegationTokenRequestProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.CancelDelegationTokenResponseProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetDelegationTokenRequestProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetDelegationTokenResponseProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetGroupNamesRequestProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetGroupNamesResponseProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetSTSRequestProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetSTSResponseProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetTokenRequestProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetTokenResponseProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.RenewDelegationTokenRequestProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.RenewDelegationTokenResponseProto;
import com.huawei.guardian.token.server.security.sts.GetSTSRequest;
import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;
import com.huawei.guardian.token.server.security.token.GetTokenRequest;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.thirdparty.protobuf.RpcController;
import org.apache.hadoop.thirdparty.protobuf.ServiceException;

/**
 * Stand-in for the real token server: its server side of the protocol, which turns protobuf
 * requests into TokenServerProtocol calls. An IOException travels back inside the
 * ServiceException, and Hadoop RPC hands it to the client.
 */
public class TokenServerProtocolServerSideTranslatorPB implements TokenServerProtocolPB {

    private final TokenServerProtocol server;

    public TokenServerProtocolServerSideTranslatorPB(TokenServerProtocol server) {
        this.server = server;
    }

    @Override
    public GetDelegationTokenResponseProto getDelegationToken(RpcController controller,
        GetDelegationTokenRequestProto request) throws ServiceException {
        try {
            Token<DelegationTokenIdentifier> token = server.getDelegationToken(new Text(request.getRenewer()));
            GetDelegationTokenResponseProto.Builder response = GetDelegationTokenResponseProto.newBuilder();
            if (token != null) {
                response.setToken(TokenServerProtocolTranslatorPB.convert(token));
            }
            return response.build();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public RenewDelegationTokenResponseProto renewDelegationToken(RpcController controller,
        RenewDelegationTokenRequestProto request) throws ServiceException {
        try {
            long expiryTime = server.renewDelegationToken(TokenServerProtocolTranslatorPB.convert(request.getToken()));
            return RenewDelegationTokenResponseProto.newBuilder().setNewExpiryTime(expiryTime).build();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public CancelDelegationTokenResponseProto cancelDelegationToken(RpcController controller,
        CancelDelegationTokenRequestProto request) throws ServiceException {
        try {
            server.cancelDelegationToken(TokenServerProtocolTranslatorPB.convert(request.getToken()));
            return CancelDelegationTokenResponseProto.getDefaultInstance();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public GetSTSResponseProto getSTS(RpcController controller, GetSTSRequestProto request) throws ServiceException {
        GetSTSRequest stsRequest = new GetSTSRequest();
        stsRequest.setRegion(request.getRegion());
        stsRequest.setBucketName(request.getBucketName());
        stsRequest.setAllowPrefix(request.getAllowPrefix());
        try {
            GetSTSResponse sts = server.getSTS(stsRequest);
            return GetSTSResponseProto.newBuilder().setAccessKey(sts.getAccessKey()).setSecretKey(sts.getSecretKey())
                .setSecurityToken(sts.getSecurityToken()).setExpiresAt(sts.getExpiresAt()).build();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public GetTokenResponseProto getLakeFormationToken(RpcController controller, GetTokenRequestProto request)
        throws ServiceException {
        GetTokenRequest tokenRequest = new GetTokenRequest();
        tokenRequest.setUserName(request.getUserName());
        tokenRequest.setAgency(request.getAgency());
        try {
            return GetTokenResponseProto.newBuilder()
                .addAllTokenList(server.getLakeFormationToken(tokenRequest).getTokenList()).build();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public GetGroupNamesResponseProto getGroupNames(RpcController controller, GetGroupNamesRequestProto request)
        throws ServiceException {
        try {
            return GetGroupNamesResponseProto.newBuilder()
                .addAllGroupNames(server.getGroupNames(request.getUserName())).build();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }
}

/*
 * Adapts the token server's Java calls to the generated protobuf stubs on the client side. Each
 * method copies its arguments into a request message, calls the blocking RPC proxy and copies the
 * reply back into Java types. Optional string fields are set only when non-null, because protobuf
 * builder setters throw NullPointerException on null. Each ServiceException from the proxy is
 * unwrapped by ProtobufHelper.getRemoteException into an IOException. The two static convert
 * methods map a Hadoop Token to TokenProto and back, and the delegation token calls use both of
 * them.
 */
package com.huawei.guardian.token.server.protocolpb;

import com.huawei.guardian.token.server.protocol.TokenServerProtocol;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.CancelDelegationTokenRequestProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetDelegationTokenRequestProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetDelegationTokenResponseProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetGroupNamesRequestProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetSTSRequestProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetSTSResponseProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.GetTokenRequestProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.RenewDelegationTokenRequestProto;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.TokenProto;
import com.huawei.guardian.token.server.security.sts.GetSTSRequest;
import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;
import com.huawei.guardian.token.server.security.token.GetTokenRequest;
import com.huawei.guardian.token.server.security.token.GetTokenResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.ipc.ProtobufHelper;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.thirdparty.protobuf.ByteString;
import org.apache.hadoop.thirdparty.protobuf.ServiceException;

/**
 * Client side of the protocol: turns TokenServerProtocol calls into protobuf requests on the RPC
 * proxy, and a remote failure into the IOException it carries.
 */
public class TokenServerProtocolTranslatorPB implements TokenServerProtocol {

    /**
     * Supplied by the caller and never replaced; the translator keeps no other state.
     */
    private final TokenServerProtocolPB rpcProxy;

    public TokenServerProtocolTranslatorPB(TokenServerProtocolPB rpcProxy) {
        this.rpcProxy = rpcProxy;
    }

    @Override
    public Token<DelegationTokenIdentifier> getDelegationToken(Text renewer) throws IOException {
        // The renewer is sent as a plain string, so a null renewer fails here with
        // NullPointerException before any RPC is made.
        GetDelegationTokenRequestProto request =
            GetDelegationTokenRequestProto.newBuilder().setRenewer(renewer.toString()).build();
        try {
            // The first stub argument is the RpcController, and it is passed as null here and in
            // every other call.
            GetDelegationTokenResponseProto response = rpcProxy.getDelegationToken(null, request);
            // An absent token field comes back as null rather than an empty Token, so callers have
            // to check for null.
            return response.hasToken() ? convert(response.getToken()) : null;
        } catch (ServiceException e) {
            throw ProtobufHelper.getRemoteException(e);
        }
    }

    @Override
    public long renewDelegationToken(Token<DelegationTokenIdentifier> token) throws IOException {
        try {
            // The token is sent through convert(Token), and the server's new expiry time is the
            // result.
            return rpcProxy.renewDelegationToken(null,
                RenewDelegationTokenRequestProto.newBuilder().setToken(convert(token)).build()).getNewExpiryTime();
        } catch (ServiceException e) {
            throw ProtobufHelper.getRemoteException(e);
        }
    }

    @Override
    public void cancelDelegationToken(Token<DelegationTokenIdentifier> token) throws IOException {
        try {
            // The reply is dropped because nothing in it is returned; a failure still surfaces as
            // IOException.
            rpcProxy.cancelDelegationToken(null,
                CancelDelegationTokenRequestProto.newBuilder().setToken(convert(token)).build());
        } catch (ServiceException e) {
            throw ProtobufHelper.getRemoteException(e);
        }
    }

    @Override
    public GetSTSResponse getSTS(GetSTSRequest getSTSRequest) throws IOException {
        // Each field is copied only when set, so an unset field stays absent from the message
        // instead of hitting the builder's null check.
        GetSTSRequestProto.Builder request = GetSTSRequestProto.newBuilder();
        if (getSTSRequest.getRegion() != null) {
            request.setRegion(getSTSRequest.getRegion());
        }
        if (getSTSRequest.getBucketName() != null) {
            request.setBucketName(getSTSRequest.getBucketName());
        }
        if (getSTSRequest.getAllowPrefix() != null) {
            request.setAllowPrefix(getSTSRequest.getAllowPrefix());
        }
        try {
            GetSTSResponseProto response = rpcProxy.getSTS(null, request.build());
            // Protobuf string getters never return null, so all four fields of the result are
            // non-null strings, even when the server left one unset.
            GetSTSResponse sts = new GetSTSResponse();
            sts.setAccessKey(response.getAccessKey());
            sts.setSecretKey(response.getSecretKey());
            sts.setSecurityToken(response.getSecurityToken());
            sts.setExpiresAt(response.getExpiresAt());
            return sts;
        } catch (ServiceException e) {
            throw ProtobufHelper.getRemoteException(e);
        }
    }

    @Override
    public GetTokenResponse getLakeFormationToken(GetTokenRequest getTokenRequest) throws IOException {
        GetTokenRequestProto.Builder request = GetTokenRequestProto.newBuilder();
        // User name and agency are optional in the same way as the STS fields above.
        if (getTokenRequest.getUserName() != null) {
            request.setUserName(getTokenRequest.getUserName());
        }
        if (getTokenRequest.getAgency() != null) {
            request.setAgency(getTokenRequest.getAgency());
        }
        try {
            GetTokenResponse response = new GetTokenResponse();
            // The repeated-field getter returns an unmodifiable list, and copying it into an
            // ArrayList gives the caller a list it can change.
            response.setTokenList(new ArrayList<>(rpcProxy.getLakeFormationToken(null, request.build()).getTokenListList()));
            return response;
        } catch (ServiceException e) {
            throw ProtobufHelper.getRemoteException(e);
        }
    }

    @Override
    public List<String> getGroupNames(String userName) throws IOException {
        try {
            // userName goes straight to the builder, so a null name raises NullPointerException
            // before the call; the group names are copied into a mutable ArrayList.
            return new ArrayList<>(rpcProxy.getGroupNames(null,
                GetGroupNamesRequestProto.newBuilder().setUserName(userName).build()).getGroupNamesList());
        } catch (ServiceException e) {
            throw ProtobufHelper.getRemoteException(e);
        }
    }

    /**
     * A token as it travels: identifier, password, kind and service.
     */
    public static TokenProto convert(Token<?> token) {
        // ByteString.copyFrom copies the identifier and password arrays, so later changes to the
        // token's arrays do not reach the message.
        return TokenProto.newBuilder()
            .setIdentifier(ByteString.copyFrom(token.getIdentifier()))
            .setPassword(ByteString.copyFrom(token.getPassword()))
            .setKind(token.getKind().toString())
            .setService(token.getService().toString())
            .build();
    }

    /**
     * Rebuilds a Token from the four fields, typed as DelegationTokenIdentifier whatever kind it
     * carries; toByteArray hands the Token fresh arrays.
     */
    public static Token<DelegationTokenIdentifier> convert(TokenProto proto) {
        return new Token<>(proto.getIdentifier().toByteArray(), proto.getPassword().toByteArray(),
            new Text(proto.getKind()), new Text(proto.getService()));
    }
}

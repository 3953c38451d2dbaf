package com.huawei.guardian.token.server.protocolpb;

import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.TokenServerProtocolService;

import org.apache.hadoop.ipc.ProtocolInfo;
import org.apache.hadoop.security.KerberosInfo;

/**
 * The protobuf face of TokenServerProtocol that Hadoop RPC serves and calls.
 */
@KerberosInfo(serverPrincipal = "token.server.kerberos.principal")
@ProtocolInfo(protocolName = "com.huawei.guardian.token.server.protocol.TokenServerProtocol", protocolVersion = 1)
public interface TokenServerProtocolPB extends TokenServerProtocolService.BlockingInterface {
}

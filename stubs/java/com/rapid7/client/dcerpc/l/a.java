// Stand-in for smbj-rpc's RPCTransport (com.rapid7.client.dcerpc.transport), minified; holds the real one.
package com.rapid7.client.dcerpc.l;

import com.rapid7.client.dcerpc.transport.RPCTransport;

public class a {
    private final RPCTransport transport;

    public a(RPCTransport transport) {
        this.transport = transport;
    }

    public RPCTransport real() {
        return transport;
    }
}

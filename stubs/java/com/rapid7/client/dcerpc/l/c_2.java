// Stand-in for smbj-rpc's SMBTransportFactories (com.rapid7.client.dcerpc.transport), minified; hands on to the real one.
package com.rapid7.client.dcerpc.l;

import com.hierynomus.smbj.session.b_2;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.IOException;

public enum c_2 {
    SRVSVC;

    /** getTransport(session) */
    public a e(b_2 session) throws IOException {
        return new a(SMBTransportFactories.valueOf(name()).getTransport(session.real()));
    }
}

// Stand-in for smbj-rpc's NetShareInfo0 (com.rapid7.client.dcerpc.mssrvs.dto), minified; its toString is the real one's.
package com.rapid7.client.dcerpc.i.b;

import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;

public class a extends NetShareInfo0 {

    public a(String netName) {
        super(netName);
    }
}

// Stand-in for smbj-rpc's ServerService (com.rapid7.client.dcerpc.mssrvs), minified as the app calls it.
package com.rapid7.client.dcerpc.i;

import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class a extends ServerService {

    public a(com.rapid7.client.dcerpc.l.a transport) {
        super(transport.real());
    }

    /** getShares0() */
    public List<com.rapid7.client.dcerpc.i.b.a> g() throws IOException {
        List<com.rapid7.client.dcerpc.i.b.a> list = new ArrayList<>();
        for (NetShareInfo0 info : getShares0()) {
            list.add(new com.rapid7.client.dcerpc.i.b.a(info.getNetName()));
        }
        return list;
    }
}

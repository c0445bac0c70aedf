// Stand-in for the maker's protocol SDK (not served by any registry): parses the comma-separated key:value
// position messages; there is no config server behind it here.
package uml.tech.bigdata.sdkconfig;

import java.util.HashMap;
import java.util.Map;

import cn.hutool.core.util.StrUtil;

public class ProtocolSdk {

    public ProtocolSdk(String configUrl, String cacheCore) {
    }

    /**
     * "did:V1,params3:REALTIME,3014:20261212080000" gives {did=V1, params3=REALTIME, 3014=20261212080000};
     * the key ends at the first ':'. A blank message, or one with a part lacking ':', gives an empty map.
     */
    public Map<String, String> parseProtocolString(String message) {
        Map<String, String> info = new HashMap<>();
        if (StrUtil.isBlank(message)) {
            return info;
        }
        for (String part : message.split(",")) {
            int colon = part.indexOf(':');
            if (colon < 0) {
                return new HashMap<>();
            }
            info.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim());
        }
        return info;
    }
}

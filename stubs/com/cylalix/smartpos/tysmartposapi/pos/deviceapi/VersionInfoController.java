// Stand-in for the smart-POS version reader: the versions the terminal reports.
package com.cylalix.smartpos.tysmartposapi.pos.deviceapi;

import com.cylalix.smartpos.service.PosTerminal;
import com.cylalix.smartpos.service.SmartPosService;

public class VersionInfoController {

    private static PosTerminal terminal() {
        return (PosTerminal) SmartPosService.get();
    }

    public static String getBootVersion() {
        return terminal().bootVersion;
    }

    public static String getInner_Ver() {
        return terminal().customVersion;
    }

    public static String getPosServiceVersion() {
        return terminal().posServiceVersion;
    }

    public static String getSoftVersion() {
        return terminal().softVersion;
    }

    public static String getSubVersion() {
        return terminal().subVersion;
    }

    public static String getParamsInfo() {
        return terminal().paramsInfo;
    }
}

/*
 * Holds three device strings, null until set; getFirmwareInformation takes one.
 */
package com.syrafen.lhdclib;

public final class DevInfo {

    public String manufacture;
    public String model_name;
    public String build_vers;

    public DevInfo() {
        manufacture = null;
        model_name = null;
        build_vers = null;
    }
}

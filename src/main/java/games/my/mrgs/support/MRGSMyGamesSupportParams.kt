/*
 * Module settings holding one optional host value. copy returns a new instance carrying the same
 * host, and toString prints it.
 */
package games.my.mrgs.support

import games.my.mrgs.MRGSModuleParams

class MRGSMyGamesSupportParams() : MRGSModuleParams {

    var host: String? = null

    private constructor(params: MRGSMyGamesSupportParams) : this() {
        host = params.host
    }

    override fun copy(): MRGSMyGamesSupportParams {
        return MRGSMyGamesSupportParams(this)
    }

    override fun toString(): String {
        return "MRGSMyGamesSupportParams{" +
                "host='" + host + '\'' +
                '}'
    }
}

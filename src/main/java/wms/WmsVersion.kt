package wms

/** The protocol version a WMS (or TMS) tile server speaks. */
enum class WmsVersion(val text: String) {
    V1_0_0("1.0.0"),
    V1_1_1("1.1.1"),
    V1_3_0("1.3.0");

    override fun toString() = text
}

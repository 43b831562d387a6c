/*
 * Serves an XML-RPC endpoint at /RPC2 that turns rig-control calls into reads of values kept in
 * catStore and into commands sent through catService, answering with methodResponse XML built from
 * string templates. rpc parses each body and pulls out the method name and the text, double and i4
 * parameters with XPath. It then dispatches on the name to one handler and wraps that handler's
 * string in a Mono. Getters either read a catStore entry by key or return a fixed value, and
 * setters send commands via catService and return a fixed acknowledgement. Mode and sideband
 * reporting both go through determineModeWithSideband, which combines the MODE, INFORMATION or
 * INFORMATION2, and BFO_SIDE_* entries.
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.IF
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.StringValue
import com.example.ctrl891.model.WIDTH
import com.example.ctrl891.service.CatService
import com.example.ctrl891.service.CatStore
import mu.KLogger
import mu.KotlinLogging
import org.springframework.http.MediaType.TEXT_XML_VALUE
import org.springframework.http.server.reactive.ServerHttpResponse
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.w3c.dom.NodeList
import org.xml.sax.InputSource
import reactor.core.publisher.Mono
import java.io.StringReader
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

/**
 * Spring creates a single instance of this controller, so fields such as inUse, factory and modes
 * are shared by every request, while per-request state lives only in local variables of rpc.
 */
@RestController
class XmlRpcController(val catService: CatService, val catStore: CatStore) {

    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * The factory is configured once and kept for the controller's lifetime; only the builders
     * obtained from it are per request.
     */
    val factory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
        // reject DTDs so request bodies cannot pull in external entities
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }
    // a DocumentBuilder parses one document at a time, so each request gets a new one
    val builder: DocumentBuilder get() = factory.newDocumentBuilder()

    /**
     * Starts false and is set to true by the first call to rpc, so the activation message is
     * logged once; nothing in this class sets it back to false.
     */
    var inUse = false

    /**
     * Pairs a label with the code that set_mode passes to catService.setMode for that label, for
     * example CW with "3" and AM with "5"; SSB stands for both LSB and USB, which set_mode sends
     * as "1".
     */
    val modes = listOf(
        ModeId("SSB", "1"),
        ModeId("CW", "3"),
        ModeId("DATA", "8"),
        ModeId("RTTY", "6"),
        ModeId("AM", "5"),
        ModeId("FM", "4")
    )

    /**
     * No HTTP method is given in the mapping, so any method on /RPC2 reaches this handler; the
     * whole body arrives as one String and the reply is declared as text/xml.
     */
    @RequestMapping(value = ["/RPC2"], produces = [TEXT_XML_VALUE])
    fun rpc(@RequestBody body: String, response: ServerHttpResponse): Mono<String>? {
        // Only the first request logs the activation message; later calls skip this block.
        if (!inUse) {
            logger.info("Activated XMLRPC endpoint")
            inUse = true
        }

        // drop the non-standard clientid processing instruction some clients send
        val params = body
            .lines()
            .map { if (it.startsWith("<?clientid")) "" else it}
            .joinToString("\n")


        // Each request is parsed with a builder of its own. A body with a DOCTYPE is rejected by
        // the factory setting, and malformed XML throws before any radio call.
        val doc = builder.parse(InputSource(StringReader(params)))
        // normalize merges adjacent text nodes, so each parameter value's text is a single node
        // for the XPath queries below.
        doc.documentElement.normalize()
        // Only the first methodName element in the document is used, wherever it appears.
        val nodeList = doc.getElementsByTagName("methodName")
        val methodName = nodeList.item(0).textContent

        val xPath = XPathFactory.newInstance().newXPath()
        // Matches text placed directly inside value, which is how untyped string parameters
        // arrive; for example <value>CW-U</value> yields "CW-U", while a value wrapped in a
        // <string> child is not matched by this path.
        val expression = "/methodCall/params/param/value/text()"

        val textNodes = xPath.compile(expression).evaluate(doc, XPathConstants.NODESET) as NodeList

        // Each matched text node becomes one string parameter, in document order.
        val parametersText = textNodes.asList().map { it.textContent }


        // Picks out double-typed parameters, for example
        // <value><double>7074000.0</double></value>.
        val expressionDouble = "/methodCall/params/param/value/double/text()"

        val doubleNodes = xPath.compile(expressionDouble).evaluate(doc, XPathConstants.NODESET) as NodeList

        val parametersDouble = doubleNodes.asList().map { it.textContent.toDouble() }



        // Only the i4 tag is matched here; an integer sent as <int> does not appear in
        // parametersInt.
        val expressionInt = "/methodCall/params/param/value/i4/text()"

        val intNodes = xPath.compile(expressionInt).evaluate(doc, XPathConstants.NODESET) as NodeList

        // As with doubles, toInt throws on text such as "1.5" or an empty element, and this
        // happens before dispatch.
        val parametersInt = intNodes.asList().map { it.textContent.toInt() }


        // All three parameter lists are built for every call, and each handler takes only the list
        // whose type it reads. Names ending in B reach the same handler as their A form but with
        // isA false. get_bwA and get_bwB both use get_bw, and set_bw, set_bwA and set_bwB get the
        // fault reply just like unknown names.
        val res = when (methodName) {
            "rig.get_smeter" -> get_smeter()
            "rig.get_AB" -> get_AB()
            "rig.get_bw" -> get_bw()
            "rig.get_sideband" -> get_sideband()
            "rig.set_bw" -> getUnsupported(methodName)
            "main.get_version" -> get_version()
            "rig.set_mode" -> set_mode(parametersText)
            "rig.set_vfoA" -> set_vfo(parametersDouble)
            "rig.set_vfoB" -> set_vfo(parametersDouble, false)
            "rig.get_bwA" -> get_bw()
            "rig.get_bwB" -> get_bw()
            "rig.get_bws" -> get_bws()
            "rig.get_ptt" -> get_ptt()
            "rig.get_vfo" -> get_vfo()
            "system.listMethods" -> list()
            "rig.get_mode" -> get_mode()
            "rig.get_vfoA" -> get_vfo()
            "rig.get_vfoB" -> get_vfo(false)
            "rig.get_xcvr" -> get_xcvr()
            "rig.get_pwrmeter_scale" -> get_pwrmeter_scale()
            "rig.cwio_get_wpm" -> cwio_get_wpm()
            "rig.set_bwA" -> getUnsupported(methodName)
            "rig.set_bwB" -> getUnsupported(methodName)
            "rig.set_ptt" -> set_ptt(parametersInt)
            "rig.set_vfo" -> set_vfo(parametersDouble)
            "rig.set_modeA" -> set_mode(parametersText)
            "rig.set_modeB" -> set_mode(parametersText, false)
            "rig.set_split" -> set_split(parametersInt)

            "rig.get_pwrmeter" -> get_pwrmeter()
            "rig.get_modeA" -> get_mode()
            "rig.get_modeB" -> get_mode(false)
            "rig.get_modes" -> get_modes()
            "rig.get_notch" -> get_empty()
            "rig.get_split" -> get_split()


            else -> {
                // Any name not listed above is answered with an XML-RPC fault that echoes the
                // name.
                getUnsupported(methodName)
            }
        }

        // Headers are added to the reactive response before the body is emitted; the content type
        // repeats what produces already declares.
        response.headers.add("server", "XMLRPC++ 0.8")
        response.headers.add("content-type", TEXT_XML_VALUE)
        // A trailing newline is appended to every reply, including the empty string that setters
        // return when they get no parameters.
        return Mono.just(res + "\n")
    }

    /**
     * Reports the stored SPLIT entry; if it is missing or is not an IntValue, 0 is reported.
     */
    private fun get_split(): String {
        val cmd = catStore.get("SPLIT")
        val value = if (cmd is IntValue) cmd.value else 0

        // trimIndent removes the shared indentation and the blank first and last lines, so the XML
        // declaration starts the reply at position 0, which XML requires.
        return """
                <?xml version="1.0"?>
                <methodResponse>
                    <params>
                        <param>
                            <value><i4>$value</i4></value>
                        </param>
                    </params>
                </methodResponse>
        """.trimIndent()


    }

    /**
     * With no i4 parameter the reply is an empty string rather than XML; otherwise only the first
     * integer is used.
     */
    private fun set_split(params: List<Int>): String {
        if (params.isEmpty()) return ""
        val p = params.first()
        // The integer is sent as its decimal text, so 1 becomes "1", and it is passed through
        // sendUpdateAndQuery with the SPLIT command.
        catService.sendUpdateAndQuery(CatCommandList.SPLIT, "" + p)
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value></value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Answers with the empty-value reply when at least one i4 parameter is present; no catService
     * call is made here.
     */
    private fun set_ptt(params: List<Int>): String {
        if (params.isEmpty()) return ""
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value></value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Always reports 0 as an i4.
     */
    private fun get_ptt(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <i4>0</i4>
            </value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Always reports 0, as an untyped value, so clients read it as a string.
     */
    private fun get_pwrmeter(): String {

        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>0</value>
        </param>
    </params>
</methodResponse>"""

    }


    /**
     * VFO A reads the INFORMATION entry and VFO B reads INFORMATION2; an IF entry gives its freq
     * as decimal text, and anything else gives an empty value.
     */
    fun get_vfo(isA: Boolean = true): String {
        val cmd = if (isA) catStore.get("INFORMATION") else catStore.get("INFORMATION2")

        val value = if(cmd is IF) {
            "" + cmd.freq
        } else {
            ""
        }

        return """
            <?xml version="1.0"?>
            <methodResponse>
                <params>
                    <param>
                        <value>$value</value>
                    </param>
                </params>
            </methodResponse>
        """.trimIndent()
    }


    /**
     * Only the first double is used, and with no double parameter the reply is an empty string.
     */
    private fun set_vfo(params: List<Double>, isA: Boolean = true): String {
        if (params.isEmpty()) return ""
        val p = params.first()
        // Kotlin's toInt truncates toward zero and clamps out-of-range values, so 7074000.9
        // becomes 7074000, and anything above Int.MAX_VALUE becomes Int.MAX_VALUE.
        val freq = p.toInt()

        // isA is false only for rig.set_vfoB, and both rig.set_vfo and rig.set_vfoA use the
        // default true.
        catService.setFreq(freq, isA)
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value></value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Builds an XML-RPC fault with faultCode -1 and a faultString such as "rig.set_bw: unknown
     * method name".
     */
    fun getUnsupported(methodName: String): String {
        return """
            <?xml version="1.0"?>
            <methodResponse>
                <fault>
                    <value>
                        <struct>
                            <member>
                                <name>faultCode</name>
                                <value>
                                    <i4>-1</i4>
                                </value>
                            </member>
                            <member>
                                <name>faultString</name>
                                <value>$methodName: unknown method name</value>
                            </member>
                        </struct>
                    </value>
                </fault>
            </methodResponse>
        """.trimIndent()

    }

    /**
     * Looks up the store by the enum name of WIDTH. A WIDTH entry gives its valShort as the first
     * array element, otherwise the text "NONE" is used, and the second element is always empty.
     */
    fun get_bw(): String {
        val resp = CatCommandList.WIDTH.name
        val cmd = catStore.get(resp)

        val value = if(cmd is WIDTH) {
            "" + cmd.valShort
        } else {
            "NONE"
        }

        return """
            <?xml version="1.0"?>
            <methodResponse>
                <params>
                    <param>
                        <value>
                            <array>
                                <data>
                                    <value>$value</value>
                                    <value></value>
                                </data>
                            </array>
                        </value>
                    </param>
                </params>
            </methodResponse>
        """.trimIndent()
    }

    /**
     * Turns a stored side setting into a label suffix. AUTO chooses by frequency, so 7074000 gives
     * "-L" and 14074000 gives "-U", with the cut at 10000000. Any other value gives no suffix, so
     * the caller returns a bare label such as "CW".
     */
    fun calcSidebandLabel(sideband: String, freq: Int) : String {
        return when(sideband) {
            "LSB" -> "-L"
            "USB" -> "-U"
            "AUTO" -> if(freq < 10000000) "-L" else "-U"
            else -> ""
        }
    }

    /**
     * Returns "NONE" unless the chosen VFO's entry is an IF and MODE is a StringValue. The same
     * MODE entry is read for both VFOs, and only the frequency comes from the VFO that isA
     * selects. A MODE code that is not listed below, or a missing BFO_SIDE_* entry, gives an empty
     * label.
     */
    fun determineModeWithSideband(isA: Boolean = true): String {
        val mode = catStore.get("MODE")
        val cmd = if (isA) catStore.get("INFORMATION") else catStore.get("INFORMATION2")

        return if(cmd is IF && mode is StringValue) {
            when(mode.value) {
                "1", "2" -> {
                    val side = catStore.get("BFO_SIDE_SSB")
                    if(side is StringValue) {
                        // Only the exact values "USB" and "LSB" are taken as they are. Any other
                        // stored side value is decided by frequency with the same 10000000
                        // threshold as calcSidebandLabel, so 3573000 gives "LSB".
                        if(side.value == ("USB")) {
                            "USB"
                        } else if(side.value == ("LSB")) {
                            "LSB"
                        } else if (cmd.freq < 10000000) {
                            "LSB"
                        } else {
                            "USB"
                        }
                    }
                    else {
                        ""
                    }
                }

                "3", "7" -> {
                    // Codes "3" and "7" both report as CW plus the suffix from BFO_SIDE_CW, for
                    // example "CW-U".
                    val side = catStore.get("BFO_SIDE_CW")
                    if(side is StringValue) {
                        "CW" + calcSidebandLabel(side.value, cmd.freq)
                    } else {
                        ""
                    }
                }
                "4" -> "FM"
                "5" -> "AM"
                "6", "9" -> {
                    //side_rtty
                    val side = catStore.get("BFO_SIDE_RTTY")
                    // Codes "6" and "9" report as RTTY plus the suffix from BFO_SIDE_RTTY.
                    if(side is StringValue) {
                        "RTTY" + calcSidebandLabel(side.value, cmd.freq)
                    } else {
                        ""
                    }

                }
                "8", "C" -> {
                    //side_data
                    val side = catStore.get("BFO_SIDE_DATA")
                    // Codes "8" and "C" report as DATA plus the suffix from BFO_SIDE_DATA.
                    if(side is StringValue) {
                        "DATA" + calcSidebandLabel(side.value, cmd.freq)
                    } else {
                        ""
                    }
                }
                else -> ""
            }

        } else {
            "NONE"
        }
    }


    /**
     * The label is sent as an untyped value and can be "NONE" or empty when
     * determineModeWithSideband cannot build one.
     */
    fun get_mode(isA: Boolean = true): String {
        val value = determineModeWithSideband(isA)

        return """
            <?xml version="1.0"?>
            <methodResponse>
                <params>
                    <param>
                        <value>$value</value>
                    </param>
                </params>
            </methodResponse>
        """.trimIndent()
    }


    /**
     * The label's sideband picks the menu value: "LSB" or any label ending in "-L" gives "1", and
     * everything else, including "USB", "FM" and "AM", gives "0". The suffix is then stripped, so
     * "CW-L" becomes "CW", leading to setMode("3") followed by the BFO_SIDE_CW menu set to "1".
     */
    fun set_mode(params: List<String>, isA: Boolean = true): String {
        if (params.isEmpty()) return ""
        val p = params.first()
        val isLower = p.endsWith("-L") || p == "LSB"
        val sideNumber = if (isLower) "1" else "0"
        val p1 = p.removeSuffix("-L").removeSuffix("-U")

        // The mode is set before the side menu is sent in each branch. AM and FM send only the
        // mode, and labels not listed here send nothing at all.
        when(p1) {
            "AM" -> catService.setMode("5")
            "CW" -> { catService.setMode("3"); catService.sendMenuAndQueryRaw(CatCommandList.BFO_SIDE_CW.code, sideNumber) }
            "FM" -> catService.setMode("4")
            "LSB" -> { catService.setMode("1"); catService.sendMenuAndQueryRaw(CatCommandList.BFO_SIDE_SSB.code, sideNumber) }
            "USB" -> { catService.setMode("1"); catService.sendMenuAndQueryRaw(CatCommandList.BFO_SIDE_SSB.code, sideNumber) }
            "DATA" -> { catService.setMode("8"); catService.sendMenuAndQueryRaw(CatCommandList.BFO_SIDE_DATA.code, sideNumber) }
            "RTTY" -> { catService.setMode("6"); catService.sendMenuAndQueryRaw(CatCommandList.BFO_SIDE_RTTY.code, sideNumber) }
        }

        // The i4 1 reply is returned whenever a parameter was present, even if the label matched
        // no branch above.
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <i4>1</i4>
            </value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Always reads VFO A. "LSB" or a label ending in "-L" gives "L", and every other result gives
     * "U", including "NONE", an empty label, FM and AM.
     */
    fun get_sideband(): String {
        val s = determineModeWithSideband()
        val value = if(s == ("LSB") || s.endsWith("-L")) {
            "L"
        } else {
            "U"
        }

        return """
                <?xml version="1.0"?>
                <methodResponse>
                    <params>
                        <param>
                            <value>$value</value>
                        </param>
                    </params>
                </methodResponse>
            """.trimIndent()
    }


    /**
     * Lists the same labels that set_mode recognises and that determineModeWithSideband can
     * produce.
     */
    fun get_modes(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <array>
                    <data>
                        <value>LSB</value>
                        <value>USB</value>
                        <value>CW-L</value>
                        <value>CW-U</value>
                        <value>RTTY-L</value>
                        <value>RTTY-U</value>
                        <value>DATA-L</value>
                        <value>DATA-U</value>
                        <value>FM</value>
                        <value>AM</value>
                    </data>
                </array>
            </value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Always reports 1 as an i4.
     */
    fun get_pwrmeter_scale(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <i4>1</i4>
            </value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Always returns the same transceiver name as an untyped string.
     */
    fun get_xcvr(): String {
        return """<?xml version="1.0"?>
 <methodResponse>
     <params>
         <param>
             <value>891ctrl</value>
         </param>
     </params>
 </methodResponse>"""
    }

    /**
     * Always reports 0 as an untyped value.
     */
    fun get_smeter(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>0</value>
        </param>
    </params>
</methodResponse>"""
    }


    /**
     * Always reports the same version text, which is independent of any value in this class.
     */
    private fun get_version(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>2.0.05</value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Always reports VFO A.
     */
    private fun get_AB(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>A</value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Used for rig.get_notch and returns a single empty value.
     */
    fun get_empty(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value></value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Always reports 20 as an i4.
     */
    fun cwio_get_wpm(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <i4>20</i4>
            </value>
        </param>
    </params>
</methodResponse>"""
    }


    /**
     * Returns an array holding one value that contains only whitespace.
     */
    fun get_bws(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <array>
                    <data>
                        <value>

                        </value>
                    </data>
                </array>
            </value>
        </param>
    </params>
</methodResponse>"""
    }


    /**
     * Returns a nested array whose first element is the text "Bandwidth", followed by the widths
     * as untyped strings from 200 to 3200.
     */
    fun get_bws2(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <array>
                    <data>
                        <value>
                            <array>
                                <data>
                                    <value>Bandwidth</value>
                                    <value>200</value>
                                    <value>400</value>
                                    <value>600</value>
                                    <value>850</value>
                                    <value>1100</value>
                                    <value>1350</value>
                                    <value>1500</value>
                                    <value>1650</value>
                                    <value>1800</value>
                                    <value>1950</value>
                                    <value>2100</value>
                                    <value>2200</value>
                                    <value>2300</value>
                                    <value>2400</value>
                                    <value>2500</value>
                                    <value>2600</value>
                                    <value>2700</value>
                                    <value>2800</value>
                                    <value>2900</value>
                                    <value>3000</value>
                                    <value>3200</value>
                                </data>
                            </array>
                        </value>
                    </data>
                </array>
            </value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * This list is kept by hand, apart from the when in rpc. A name shown here is served only if
     * it also has a branch there; otherwise the caller gets the fault from getUnsupported.
     */
    fun list(): String {

        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <array>
                    <data>
                        <value>main.get_version</value>
                        <value>main.set_frequency</value>

                        <value>rig.get_AB</value>
                        <value>rig.get_SWR</value>
                        <value>rig.get_Sunits</value>
                        <value>rig.get_bw</value>
                        <value>rig.get_info</value>
                        <value>rig.get_maxpwr</value>
                        <value>rig.get_micgain</value>
                        <value>rig.get_mode</value>
                        <value>rig.get_modes</value>
                        <value>rig.get_ptt</value>
                        <value>rig.get_sideband</value>
                        <value>rig.get_swrmeter</value>
                        <value>rig.get_vfo</value>
                        <value>rig.get_volume</value>
                        <value>rig.get_xcvr</value>
                        <value>rig.mod_bw</value>
                        <value>rig.mod_pwr</value>
                        <value>rig.mod_rfg</value>
                        <value>rig.mod_vol</value>
                        <value>rig.modeA2B</value>
                        <value>rig.set_AB</value>
                        <value>rig.set_BW</value>
                        <value>rig.set_bandwidth</value>
                        <value>rig.set_bw</value>
                        <value>rig.set_frequency</value>
                        <value>rig.set_micgain</value>
                        <value>rig.set_mode</value>
                        <value>rig.set_notch</value>
                        <value>rig.set_pbt</value>
                        <value>rig.set_pbt_inner</value>
                        <value>rig.set_pbt_outer</value>
                        <value>rig.set_power</value>
                        <value>rig.set_ptt</value>
                        <value>rig.set_ptt_fast</value>
                        <value>rig.set_rfgain</value>
                        <value>rig.set_split</value>
                        <value>rig.set_swap</value>
                        <value>rig.set_vfo</value>
                        <value>rig.set_vfoA</value>
                        <value>rig.set_vfoA_fast</value>
                        <value>rig.set_vfoB</value>
                        <value>rig.set_vfoB_fast</value>
                        <value>rig.set_volume</value>
                        <value>rig.shutdown</value>
                        <value>rig.swap</value>
                        <value>rig.tune</value>
                        <value>rig.vfoA2B</value>
                    </data>
                </array>
            </value>
        </param>
    </params>
</methodResponse>"""
    }


    /**
     * Holds one label and its mode code as strings, as used by modes.
     */
    data class ModeId(val label: String, val id: String)

}

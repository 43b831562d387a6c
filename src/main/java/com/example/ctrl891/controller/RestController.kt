/*
 * Serves the HTTP endpoints under /ctrl, which turn client requests into CAT commands. The typed
 * command endpoints look up a command definition by name through CatCommandsOPs. They format the
 * value by its ValueType, usually zero-padded to the command's digit width, and pass it to
 * CatService to send, sometimes followed by a query. A command name that isn't found is ignored,
 * and the endpoint still answers "ok". The other endpoints send raw strings through SerialService,
 * trigger state loads in CatService, or save and load state through MessageRepository.
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.AdminRequest
import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.CatCommandValue
import com.example.ctrl891.model.CatCommandsOPs
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.ValueType
import com.example.ctrl891.service.CatService
import com.example.ctrl891.service.MessageRepository
import com.example.ctrl891.service.MessageService
import com.example.ctrl891.service.SerialService
import mu.KotlinLogging
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import reactor.core.publisher.Mono
import kotlin.math.abs

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/ctrl")
@CrossOrigin
class RestController(
    val messageRepository: MessageRepository,
    val serialService: SerialService,
    val messageService: MessageService,
    val catService: CatService
) {
    private val logger = KotlinLogging.logger {}

    @PostMapping("/send")
    @CrossOrigin
    fun send(
        m: AdminRequest
    ): String {

        logger.info("send $m")
        return "test"
    }

    @RequestMapping(
        path = ["/command-b"],
        method = [RequestMethod.POST],
        produces = ["application/json"]
    )
    @CrossOrigin
    fun post(@RequestBody params: CatCommandBoolean): Mono<AdminRequest> {
        // A null lookup skips all sending, but the response is still "ok".
        val c = CatCommandsOPs.getCatCommand(params.cmd)
        if(c != null) {
            if(c.type == ValueType.BOOL || c.type == ValueType.BOOL_INVERSE) {
                val boo = params.enabled
                // With BOOL_INVERSE, enabled=true is sent as 0 and enabled=false as 1.
                val b = if(c.type == ValueType.BOOL_INVERSE) !boo else boo //Invert flag to get right value on ctrl
                val bNum = if(b) 1 else 0
                // The flag is padded to the command width: with digits=1 it is "1", and with
                // digits=3 it is "001".
                val num = bNum.toString().padStart(c.digits,'0')
                catService.sendUpdate(c,num)
            }

            // This check doesn't depend on the type check above, so the NARROW query goes out
            // after any update sent in that block.
            if(c == CatCommandList.NARROW) {
                //send query for narrow command
                catService.sendQuery(CatCommandList.NARROW)
            }
        }
        return Mono.just(AdminRequest("ok"))
    }

    @RequestMapping(
        path = ["/command-i"],
        method = [RequestMethod.POST],
        produces = ["application/json"]
    )
    @CrossOrigin
    fun postInt(@RequestBody params: CatCommandInt): Mono<AdminRequest> {
        val c = CatCommandsOPs.getCatCommand(params.cmd)
        if(c != null) {
            if(c.type == ValueType.INT) {
                val value = params.value

                var num = ""
                // Worked example: value -5 with digits 3 gives "-" plus "5" padded to 2, which is
                // "-05".
                if(value < 0 && c.digits == 3) {
                    //negative three-digit values carry an explicit minus sign
                    num = "-" + abs(value).toString().padStart(c.digits-1,'0')
                }
                else {
                    // For signed ranges the sign takes one digit: value 5 with digits 4 gives
                    // "+005".
                    if(c.min < 0) {
                        num = "+" + value.toString().padStart(c.digits - 1, '0')
                    }
                    else {
                        // Value 7 with digits 3 gives "007"; padStart never truncates, so a value
                        // wider than digits is sent at its full length.
                        num = value.toString().padStart(c.digits,'0')
                    }
                }

                // Codes starting with EX are menu items: the prefix is stripped, and the rest goes
                // with the formatted value to sendMenuAndQuery instead of sendUpdate.
                if(c.code.startsWith("EX")){
                    val code = c.code.removePrefix("EX")
                    catService.sendMenuAndQuery(code,num)
                }
                else {
                    catService.sendUpdate(c, num)
                }
            } else if(c.type == ValueType.INT_MAPPED_INT) {
                val i = params.value
                logger.info("INT_MAPPED_INT I $i")
                val mapInt = c.mapInt!!
                // mapInt is searched by value, so its keys are what gets sent. For an entry 2 to
                // 10, a value of 10 sends "2" padded to digits, for example "02".
                val destination = mapInt.filter { it.value == i }
                // first() throws NoSuchElementException when no entry matches, so an unmapped
                // value fails the request.
                val e = destination.entries.first()
                val num = e.key.toString().padStart(c.digits,'0') //Inverted, bcs map used as reverse lookup
                logger.info("INT_MAPPED_INT $num")
                catService.sendUpdateAndQuery(c,num)
            }
            else if(c.type == ValueType.CUSTOM) {
                // CUSTOM values are sent as plain decimal text, with no padding and no sign
                // handling.
                val num = params.value.toString()
                catService.sendUpdate(c,num)
            }
        }
        return Mono.just(AdminRequest("ok"))
    }

    @RequestMapping(
        path = ["/command"],
        method = [RequestMethod.POST],
        produces = ["application/json"]
    )
    @CrossOrigin
    fun postCommand(@RequestBody params: CatCommandValue): Mono<AdminRequest> {
        val c = CatCommandsOPs.getCatCommand(params.cmd)
        if(c != null) {
            catService.sendQuery(c)
        }
        return Mono.just(AdminRequest("ok"))
    }

    @RequestMapping(
        path = ["/command-s"],
        method = [RequestMethod.POST],
        produces = ["application/json"]
    )
    @CrossOrigin
    fun postString(@RequestBody params: CatCommandString): Mono<AdminRequest> {
        val c = CatCommandsOPs.getCatCommand(params.cmd)

        if(c != null) {
            if(c.type == ValueType.INT) {
                // The string is padded but not parsed, so non-numeric text is passed through
                // unchanged.
                val num = params.value.padStart(c.digits,'0')
                catService.sendUpdate(c,num)

            } else if(c.type == ValueType.CUSTOM) {
                catService.sendUpdate(c,params.value)
                // After the update, a WIDTH query is sent so the current width is asked for again.
                if(c == CatCommandList.WIDTH) {
                    //send query for width command
                    catService.sendQuery(CatCommandList.WIDTH)
                }
            }
        }
        return Mono.just(AdminRequest("ok"))
    }

    @RequestMapping(
        path = ["/command-m"],
        method = [RequestMethod.POST],
        produces = ["application/json"]
    )
    @CrossOrigin
    fun postM(@RequestBody params: CatCommandInt): Mono<AdminRequest> {
        // Unlike the other command endpoints, there is no lookup here: the raw name and integer go
        // straight to sendMenuSet.
        catService.sendMenuSet(params.cmd,params.value)
        return Mono.just(AdminRequest("ok"))
    }

    @GetMapping("/send/{cmd}")
    @CrossOrigin
    fun sendRaw(@PathVariable cmd: String): Mono<AdminRequest> =
        serialService.send(cmd).let { Mono.just(AdminRequest("ok")) }

    @GetMapping("/start-cat")
    @CrossOrigin
    fun startCat(): Mono<AdminRequest> {
        // Does the same as /refresh below; both only call loadState.
        catService.loadState()
        return Mono.just(AdminRequest("ok"))
    }

    @GetMapping("/refresh")
    @CrossOrigin
    fun refresh(): Mono<AdminRequest> {
        catService.loadState()
        return Mono.just(AdminRequest("ok"))
    }

    @GetMapping("/refresh-menu")
    @CrossOrigin
    fun refreshMenu(): Mono<AdminRequest> {
        // Loads the menu state instead of the main state loaded by /refresh.
        catService.loadMenuState()
        return Mono.just(AdminRequest("ok"))
    }

    @GetMapping("/freq/{cmd}")
    @CrossOrigin
    fun setFreq(@PathVariable cmd: String): Mono<AdminRequest> {
        // A path that isn't an integer makes toInt throw NumberFormatException, so the request
        // ends with an error and no frequency is set.
        catService.setFreq(cmd.toInt())
        return Mono.just(AdminRequest("ok"))
    }


    @PostMapping("/mode")
    @CrossOrigin
    fun setMode(@RequestBody params: CatCommandString): Mono<AdminRequest> {
        catService.setMode(params.value)
        return Mono.just(AdminRequest("ok"))
    }

    @RequestMapping(
        path = ["/ping"],
        method = [RequestMethod.GET],
        produces = ["application/json"]
    )
    @CrossOrigin
    fun getPing(): Mono<AdminRequest> {
        logger.info("get ping ")
        // The pong is published as a CAT message, so it reaches stream subscribers and not this
        // HTTP response, which only carries "ok".
        messageService.addCatMessage(IntValue("pong",1))

        return Mono.just(AdminRequest("ok"))
    }

    @GetMapping("/save-state")
    @CrossOrigin
    fun saveState(): Mono<AdminRequest> {
        logger.info("save state")
        // Only the repository is involved; nothing is sent to the radio.
        messageRepository.saveState()
        return Mono.just(AdminRequest("ok"))
    }

    @GetMapping("/load-state")
    @CrossOrigin
    fun loadState(): Mono<AdminRequest> {
        logger.info("load state")
        messageRepository.loadState()
        return Mono.just(AdminRequest("ok"))
    }
}

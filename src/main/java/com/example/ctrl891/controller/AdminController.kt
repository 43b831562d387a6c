/*
 * Serves the admin HTTP endpoints under /admin, which report and change the serial link, the CAT
 * connection, the settings, the battery counter and rigctl polling. Each handler calls the
 * injected services synchronously and wraps the result, or a fixed "ok" AdminRequest, in an
 * already-completed Mono, so the service work is finished before the response is built. The rigctl
 * handler is the only one that chains services: it updates polling first, then publishes a
 * CAT_RIGCTL message through MessageService so that stream subscribers see the new state.
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.AdminRequest
import com.example.ctrl891.model.BatteryResetCmd
import com.example.ctrl891.model.CAT_RIGCTL
import com.example.ctrl891.model.PortInfo
import com.example.ctrl891.model.RigctlCmd
import com.example.ctrl891.model.SettingsCmd
import com.example.ctrl891.model.StateInfo
import com.example.ctrl891.service.BatteryInfo
import com.example.ctrl891.service.BatteryService
import com.example.ctrl891.service.CatService
import com.example.ctrl891.service.CoreService
import com.example.ctrl891.service.MessageRepository
import com.example.ctrl891.service.MessageService
import com.example.ctrl891.service.RigctlService
import com.example.ctrl891.service.SerialService
import mu.KotlinLogging
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import reactor.core.publisher.Mono

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/admin")
@CrossOrigin
class AdminController(
    val messageRepository: MessageRepository,
    val serialService: SerialService,
    val messageService: MessageService,
    val catService: CatService,
    val coreService: CoreService,
    val batteryService: BatteryService,
    val rigctlService: RigctlService
) {
    private val logger = KotlinLogging.logger {}

    @GetMapping("/state-info")
    @CrossOrigin
    fun state(): Mono<StateInfo> = Mono.just(
        StateInfo(
            serialService.comPortName,
            serialService.isConnected(),
            catService.isReconnect(),
            coreService.buildNr
        )
    )

    @GetMapping("/serial-list")
    @CrossOrigin
    fun refresh(): Mono<List<PortInfo>> = Mono.just(serialService.listPorts())

    @PostMapping("/settings")
    @CrossOrigin
    fun settings(@RequestBody params: SettingsCmd): Mono<AdminRequest> {
        logger.info("settings $params")
        coreService.updateSettings(params)
        return Mono.just(AdminRequest("ok"))
    }

    @PostMapping("/serial-connect")
    @CrossOrigin
    fun connect(): Mono<AdminRequest> {
        logger.info("connect")
        // Answers "ok" whatever this call does; callers read the connection flag from /state-info.
        catService.requestConnect()
        return Mono.just(AdminRequest("ok"))
    }

    @PostMapping("/serial-disconnect")
    @CrossOrigin
    fun disconnect(): Mono<AdminRequest> {
        logger.info("disconnect")
        catService.disconnect()
        return Mono.just(AdminRequest("ok"))
    }

    @GetMapping("/battery")
    @CrossOrigin
    fun battery(): Mono<BatteryInfo> = Mono.just(batteryService.batteryInfo)


    @PostMapping("/battery")
    @CrossOrigin
    fun batteryReset(@RequestBody params: BatteryResetCmd): Mono<BatteryInfo> = Mono.just(batteryService.reset(params.capacityTotal!!))


    @PostMapping("/rigctl")
    @CrossOrigin
    fun rigctl(@RequestBody params: RigctlCmd): Mono<AdminRequest> {
        // A null pollingEnabled leaves polling unchanged, so the body can simply ask for the
        // current rigctl state to be republished.
        params.pollingEnabled?.let { rigctlService.setPollingEnabled(it) }
        // Runs after the polling update so the message carries the new flag; enabled is always
        // sent as true here.
        messageService.addCatMessage(CAT_RIGCTL(connected = rigctlService.isConnected, enabled = true, pollingEnabled = rigctlService.pollingEnabledFlag))
        return Mono.just(AdminRequest("ok"))
    }

}

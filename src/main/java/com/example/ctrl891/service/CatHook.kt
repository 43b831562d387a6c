package com.example.ctrl891.service

import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.IF
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class CatHook(val rigctlService: RigctlService,
                   val batteryService: BatteryService) {
    /**
     * When the property is absent, rigctl start and frequency forwarding both stay off.
     */
    @Value("\${feature.rigctl:false}")
    private val featureRigctl: Boolean? = false

    fun start(catService: CatService) {
        if (featureRigctl == true) rigctlService.start(catService)
    }

    fun connectionState(m: CatCommand) {
        batteryService.processEvent(m)
    }

    fun processCommand(commands: List<CatCommand>) {
        commands.forEach {
            // Every command still reaches the battery service. Only VFO-A's IF frequency goes to
            // rigctl, and only when the feature is on.
            if (featureRigctl == true && it is IF && it.cmd == "INFORMATION") rigctlService.sendFreq(it.freq)

            batteryService.processEvent(it)
        }
    }

}

/*
 * Chooses one startup path from the command line. run receives the parsed options once the context
 * is ready and either calls a single generator or starts the battery estimate and then the CAT
 * link. main looks at the raw arguments before Spring parses them and turns off the web server for
 * generator runs.
 */
package com.example.ctrl891

import com.example.ctrl891.generator.BandplanParserService
import com.example.ctrl891.generator.GeneratorService
import com.example.ctrl891.service.BatteryService
import com.example.ctrl891.service.CatService
import org.springframework.boot.ApplicationArguments
import org.springframework.boot.ApplicationRunner
import org.springframework.boot.WebApplicationType
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

/**
 * Starts the battery estimate and the radio link; --generate and --generate-bna write the
 * frontend's data files instead, and the program ends.
 */
@SpringBootApplication
class Ctrl891Application(
    val batteryService: BatteryService,
    val catService: CatService,
    val generatorService: GeneratorService,
    val bandplanParserService: BandplanParserService
) : ApplicationRunner {
    override fun run(args: ApplicationArguments) {
        when {
            // --generate is checked first, so if both options are given only generate runs.
            args.containsOption("generate") -> generatorService.generate()
            args.containsOption("generate-bna") -> bandplanParserService.generateBna()
            else -> {
                batteryService.start()
                catService.start()
            }
        }
    }
}

fun main(args: Array<String>) {
    runApplication<Ctrl891Application>(*args) {
        // startsWith matches both --generate and --generate-bna, so neither generator run opens an
        // HTTP port.
        if (args.any { it.startsWith("--generate") }) webApplicationType = WebApplicationType.NONE
    }
}

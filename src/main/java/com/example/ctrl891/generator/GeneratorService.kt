/*
 * Runs three generation steps in a fixed order: the IARU bandplan export, then the catExporter and
 * menuService steps.
 */
package com.example.ctrl891.generator

import org.springframework.stereotype.Service

@Service
class GeneratorService(
    val bandplanParserService: BandplanParserService,
    val catExporter: CatExporter,
    val menuService: MenuService
) {
    fun generate() {
        bandplanParserService.generateIaru()
        catExporter.createFrontendCommandJson()
        menuService.saveTs()
    }
}

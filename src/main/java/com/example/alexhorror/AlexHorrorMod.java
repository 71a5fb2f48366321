/*
 * Declares the mod "alexhorror": its constructor logs a load line, and the other classes log
 * through its shared LOGGER.
 */
package com.example.alexhorror;

import net.minecraftforge.fml.common.Mod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("alexhorror")
public class AlexHorrorMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("alexhorror");

    public AlexHorrorMod() {
        LOGGER.info("[AlexHorror] mod loaded");
    }
}

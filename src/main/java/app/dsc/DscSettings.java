package app.dsc;

/**
 * Settings of the scan converter: the tile size the Vulkan converter works in.
 */
public class DscSettings {
    public static int tileSize = DscProcessor.DEFAULT_TILE_SIZE;
}

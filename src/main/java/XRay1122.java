/**
 * Names of the Minecraft 1.12.2 classes and members that ClassPatcher hooks, read by field name.
 */
public final class XRay1122 {
    /**
     * ClassPatcher looks these up by field name, so renaming a field silently drops its hook;
     * class names use slashes, as in bytecode.
     */
    public static final String SETTINGS_CLASS = "net/minecraft/client/settings/GameSettings";
    public static final String GAMMA_FIELD = "gammaSetting";
    public static final String MINECRAFT_CLASS = "net/minecraft/client/Minecraft";
    public static final String RUN_TICK_METHOD = "runTick";
    public static final String BLOCK_CLASS = "net/minecraft/block/Block";
    public static final String SHOULD_SIDE_BE_RENDERED_METHOD = "shouldSideBeRendered";
    public static final String GET_UNLOCALIZED_NAME_METHOD = "getUnlocalizedName";

    private XRay1122() {
    }
}

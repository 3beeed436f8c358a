package dralalio.launcher.purchase;

/**
 * Maps each {@link FeatureItem.Type} ordinal to its case number for switch statements.
 */
public final class PurchaseTypeSwitchMap {
    /**
     * The array is indexed by Type ordinal. Any Type not assigned below keeps the value 0, which
     * matches no case.
     */
    public static final int[] $SwitchMap$dralalio$launcher$purchase$FeatureItem$Type = new int[FeatureItem.Type.values().length];

    static {
        $SwitchMap$dralalio$launcher$purchase$FeatureItem$Type[FeatureItem.Type.BENEFIT.ordinal()] = 1;
        $SwitchMap$dralalio$launcher$purchase$FeatureItem$Type[FeatureItem.Type.WIP.ordinal()] = 2;
        $SwitchMap$dralalio$launcher$purchase$FeatureItem$Type[FeatureItem.Type.INFO.ordinal()] = 3;
    }
}

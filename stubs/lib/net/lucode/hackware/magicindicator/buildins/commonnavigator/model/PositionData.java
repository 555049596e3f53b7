// Stand-in for net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData (MagicIndicator 1.x).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.model;

/**
 * Keeps no top or bottom edges, unlike the library's PositionData.
 */
public class PositionData {
    public int mLeft;
    public int mRight;
    public int mContentLeft;
    public int mContentRight;
}

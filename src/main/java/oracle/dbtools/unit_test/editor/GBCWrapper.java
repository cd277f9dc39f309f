package oracle.dbtools.unit_test.editor;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Wrapper for a GridBagConstraints that provides a fluent interface
 */
public class GBCWrapper extends GridBagConstraints {

    /**
     * Other constraint fields keep the GridBagConstraints defaults until set by the chained
     * methods.
     */
    public GBCWrapper(int x, int y) {
        gridx = x;
        gridy = y;
    }
    
    /**
     * Set the grid width and height
     * @param width
     * @param height
     * @return this instance
     */
    public GBCWrapper span(int width, int height){
        gridwidth = width;
        gridheight = height;
        return this;
    }
    
    /**
     * Set the anchor point value
     * @param anchor One of the NORTH, NORTHEAST, EAST, SOUTHEAST, 
     * SOUTH, SOUTHWEST, WEST, NORTHWEST, or CENTER constants.
     * @return this instance
     */
    public GBCWrapper anchor(int anchor){
        this.anchor = anchor;
        return this;
    }        
    
    /**
     * Set the fill value
     * @param fill One of the NONE, HORIZONTAL, VERTICAL, or BOTH constants.
     * @return this instance
     */
    public GBCWrapper fill(int fill){
        this.fill = fill;
        return this;
    }     
    
    /**
     * Set the weight x and y value
     * @param weightX How additional horizontal space is distributed
     * @param weightY How additional vertical space is distributed
     * @return this instance
     */
    public GBCWrapper weight(double weightX, double weightY){
        weightx = weightX;
        weighty = weightY;
        return this;
    }    
    
    /**
     * Set the insets
     * @param top
     * @param left
     * @param bottom
     * @param right
     * @return this instance
     */
    public GBCWrapper insets(int top, int left, int bottom, int right){
        return insets(new Insets(top,left,bottom,right));
    }

    /**
     * Set the insets
     * @param insets
     * @return this instance
     */
    public GBCWrapper insets(Insets insets){
        // The given Insets object is stored, not copied, so later changes to it affect these
        // constraints.
        this.insets = insets;
        return this;
    }    
    
    /**
     * Set the pad x and y values
     * @param padX
     * @param padY
     * @return this instance
     */
    public GBCWrapper ipad(int padX, int padY){
        ipadx = padX;
        ipady = padY;
        return this;
    }    
    
    @Override
    public Object clone() {
        // Narrows the copy to GBCWrapper so callers can keep chaining on the clone.
        return (GBCWrapper) super.clone();
    }
}

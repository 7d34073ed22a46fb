package uk.co.weltevik.minerva.util.model.color;

import java.awt.Color;

/**
 * Declaration order is significant: ColorSet uses each constant's index as its priority.
 */
public enum MinervaColor{
    GREY(128, 128, 128), INDIGO(204, 0, 255),
    BLUE(102, 204, 255), LIGHT_GREEN(102, 255, 102), GREEN(51, 204, 0),
    YELLOW(255, 255, 0), ORANGE(255, 153, 0), RED_ORANGE(255, 51, 0),
    RED(204, 0, 0), DARK_RED(153, 0, 0);
    
    private final Color color;
    
     MinervaColor(int r, int g, int b) {
         color = new Color(r,g,b);
     }
     
     public Color getColor(){
        return color;
     }
     /**
      * Override so as to return a form of this enum that is
      * useful in a human readable form.
      * @return a human readable form
      */
     @Override public String toString(){
         String[] labelParts = super.name().split("_");
        StringBuilder builder = new StringBuilder();
        for(String item : labelParts){
            item = item.substring(0, 1).toUpperCase() + item.substring(1).toLowerCase();
            builder.append(item + " ");
        }
        return builder.toString().trim();
        
    }
}

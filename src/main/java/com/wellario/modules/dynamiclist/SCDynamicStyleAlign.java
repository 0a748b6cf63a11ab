/*
 * The three image alignments a style can name; DynamicItemStyle reads any other word as left.
 */
package com.wellario.modules.dynamiclist;

/**
 * Alignment of a style's image, written "left", "center" and "right" in a style.
 */
public enum SCDynamicStyleAlign {
	SCDynamicStyleAlignLeft, SCDynamicStyleAlignCenter, SCDynamicStyleAlignRight
}

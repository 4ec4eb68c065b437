package cfca.ra.common.format.fix;

import cfca.ra.common.format.FormatElement;

/**
 * FixFormat元素基类，包括FixField、FixItem、FixList和FixRef
 */
public abstract class FixFormatElement extends FormatElement {
}

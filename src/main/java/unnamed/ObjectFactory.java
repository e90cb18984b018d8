package unnamed;

/**
 * Hands out the shared prototype of each whiteboard object type. The prototype is a template:
 * callers fill it, serialize it into a create operation and empty it again, and the OpHandler
 * builds the object of the graph as a clone of the prototype when it applies the operation, so
 * the clone also takes on the template's editing state (a text's wrap width, for example).
 */
public class ObjectFactory
{
	/**
	 * Returns the prototype of the type, or null for a type without one. Type 10 is the editable
	 * TextEditor when interactive, else the plain TextItem.
	 */
	public static GraphObject createObject(int type, boolean interactive)
	{
		switch(type)
		{
		case 0: return SelectionTool.INSTANCE;
		case 1: return FreehandTool.INSTANCE;
		case 2: return LineShape.LINE_INSTANCE;
		case 3: return ArrowShape.ARROW_INSTANCE;
		case 4: return EllipseTool.INSTANCE;
		case 5: return FilledEllipseTool.INSTANCE;
		case 6: return RectangleShape.INSTANCE;
		case 7: return Raised3DRectTool.INSTANCE;
		case 8: return RulerHandle.INSTANCE;
		case 9: return Filled3DRectTool.INSTANCE;
		case 10: return interactive ? TextEditor.INSTANCE : TextItem.INSTANCE;
		case 11: return ImagePage.INSTANCE;
		case 12: return Element2.INSTANCE;
		case 13: return Group.INSTANCE;
		case 14: return Layer.INSTANCE;
		case 15: return Page.INSTANCE;
		case 16: return HighlighterTool.INSTANCE;
		case 17: return ColorPickerTool.INSTANCE;
		case 18: return VncImage.INSTANCE;
		}
		return null;
	}

	public static GraphObject createObject(int type)
	{
		return createObject(type, true);
	}

	/** Tells whether the type (a stored object type or a tool mode) has a prototype. */
	public static boolean isValidType(int type)
	{
		return createObject(type, false) != null;
	}
}

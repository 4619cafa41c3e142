/**
 * Entry of Manifest.ContentAttributes; the viewer reads none of its values.
 */
public class ContentAttribute {
}

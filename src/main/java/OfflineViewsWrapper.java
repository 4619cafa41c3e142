/*
 * Wraps a list of View objects, empty when constructed.
 */
import java.util.ArrayList;

public class OfflineViewsWrapper
{
	public ArrayList<View> OfflineViewList = new ArrayList<View>();
	
	public OfflineViewsWrapper() {}
}

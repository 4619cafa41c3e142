/**
 * Pairs a platform title with a flag for whether it is available.
 */
public class Platform {
    public String Title;
    public boolean IsAvailable;
}

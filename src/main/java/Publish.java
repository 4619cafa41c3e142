/*
 * Describes a published package and resolves its startup file to a node.
 */
import java.util.Date;

public class Publish
{
    public String PublishID;
    public String StartupFile;
    public Date DateCreated;
    public PublishedNodeCollection PublishedNodes;
    
    public PublishedNode getStartupNode() {
        return PublishedNodes.getByFullPath(StartupFile);
    }
}

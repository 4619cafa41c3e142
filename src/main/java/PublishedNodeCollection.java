import java.util.ArrayList;

public class PublishedNodeCollection extends ArrayList<PublishedNode>
{
	static final long serialVersionUID = 1L;
	public PublishedNode Parent = null;

	public PublishedNodeCollection()
	{
	}
	
	public PublishedNodeCollection(PublishedNode parent)
	{
		this.Parent = parent;
	}
	
	public void setParentNodes()
	{	
		setParentNodes(this, null);
	}
	
	private void setParentNodes(PublishedNodeCollection nodes, PublishedNode parent)
	{
		for (PublishedNode node : nodes)
		{
			// Set the parent
			node.Parent = parent;
			
			// Set the parent for the node's children - works recursively.
			if(node.PublishedNodes != null && node.PublishedNodes.size() > 0)
				setParentNodes(node.PublishedNodes, node);
		}
	}
	
	public PublishedNode getByFullPath(String path)
	{
		return getByFullPath(this, path);
	}
	
	private PublishedNode getByFullPath(PublishedNodeCollection nodes, String path)
	{
		PublishedNode targetNode = null;

		for (PublishedNode currentNode : nodes)
		{
			// Look for the target node
			if(targetNode == null)
			{
				// Is this the target node?
				if(currentNode.getFullPath().toLowerCase().equals(path.toLowerCase()))
				{
					// We found the node we're looking for.
					targetNode = currentNode;
				}
				else
				{
					// Check if the current node has children - will work recursively
					if (currentNode.PublishedNodes != null && currentNode.PublishedNodes.size() > 0)
						targetNode = getByFullPath(currentNode.PublishedNodes, path);
				}
			}
		}
		
		return targetNode;
	}
}

import java.io.File;
import java.util.Arrays;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

//Tree model over the file system, each node is a File so that its toString() is the full path.
public class FileTreeModel implements TreeModel {
    private File root; //Folder at the top of the tree
    private File listed; //Folder listed last, so that asking for each of its children does not list it again
    private File[] entries; //Entries of that folder

    public FileTreeModel(File root) {
        this.root = root;
    }

    //Entries of a folder, sorted by name; a folder that can't be listed has none.
    private File[] children(Object parent) {
        if (!parent.equals(listed)) {
            File[] files = ((File) parent).listFiles();
            if (files == null) {
                files = new File[0];
            }
            Arrays.sort(files);
            listed = (File) parent;
            entries = files;
        }
        return entries;
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        return children(parent)[index];
    }

    public int getChildCount(Object parent) {
        return children(parent).length;
    }

    public boolean isLeaf(Object node) {
        return !((File) node).isDirectory();
    }

    public void valueForPathChanged(TreePath path, Object newValue) {

    }

    public int getIndexOfChild(Object parent, Object child) {
        return Arrays.asList(children(parent)).indexOf(child);
    }

    public void addTreeModelListener(TreeModelListener l) {

    }

    public void removeTreeModelListener(TreeModelListener l) {

    }
}

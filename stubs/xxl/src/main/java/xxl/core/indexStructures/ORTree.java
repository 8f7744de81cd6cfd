// Stand-in for XXL's xxl.core.indexStructures.ORTree, written from PDOM's callers.
package xxl.core.indexStructures;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.Stack;

import xxl.core.io.converters.Converter;

/** A tree whose index entries carry descriptors (overlapping regions). */
public abstract class ORTree extends Tree {

    /**
     * Converts index entries as the child's id (with the container's id converter) followed by the
     * descriptor. read fills in the entry it is given, which the caller creates for the right level.
     */
    public Converter indexEntryConverter(final Converter descriptorConverter) {
        return new Converter<Tree.IndexEntry>() {

            public Tree.IndexEntry read(DataInput dataInput, Tree.IndexEntry entry) throws IOException {
                entry.initialize(entry.container().objectIdConverter().read(dataInput));
                return entry.initialize((Descriptor) descriptorConverter.read(dataInput));
            }

            public void write(DataOutput dataOutput, Tree.IndexEntry entry) throws IOException {
                entry.container().objectIdConverter().write(dataOutput, entry.id());
                descriptorConverter.write(dataOutput, entry.descriptor());
            }
        };
    }

    public abstract static class IndexEntry extends Tree.IndexEntry {

        public IndexEntry(Tree tree, int parentLevel) {
            super(tree, parentLevel);
        }
    }

    public abstract static class Node extends Tree.Node {

        public Node(Tree tree) {
            super(tree);
        }

        /** Split info for this node with the descriptor covering its entries. */
        protected Tree.Node.SplitInfo createSplitInfo(Stack path) {
            return new SplitInfo(this, path).initialize(tree.computeDescriptor(entries));
        }

        /** The first entry whose descriptor contains descriptor, else the first entry. */
        protected Tree.IndexEntry chooseSubtree(Descriptor descriptor, Iterator indexEntries) {
            Tree.IndexEntry first = null;
            while (indexEntries.hasNext()) {
                Tree.IndexEntry entry = (Tree.IndexEntry) indexEntries.next();
                if (entry.descriptor().contains(descriptor))
                    return entry;
                if (first == null)
                    first = entry;
            }
            return first;
        }

        public static class SplitInfo extends Tree.Node.SplitInfo {

            public SplitInfo(Tree.Node newNode, Stack path) {
                super(newNode, path);
            }
        }
    }
}

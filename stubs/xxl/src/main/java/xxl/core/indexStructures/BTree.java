// Stand-in for XXL's xxl.core.indexStructures.BTree, written from PDOM's callers.
package xxl.core.indexStructures;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;

import xxl.core.io.converters.Converter;

/** A B+ tree over one-dimensional keys: data items in the leaves, ordered by key. */
public abstract class BTree extends ORTree {

    public BTree() {
    }

    /** Converts index entries whose descriptors have borders converted by keyConverter. */
    public abstract Converter indexEntryConverter(Converter keyConverter, Comparator comparator);

    /**
     * Converts nodes as int level, int number of entries, then the entries: data items through
     * objectConverter, index entries through indexEntryConverter(keyConverter, comparator). Nodes
     * and entries read back are made by createNode and createIndexEntry.
     */
    public Converter nodeConverter(final Converter objectConverter, final Converter keyConverter, final Comparator comparator) {
        return new Converter<Tree.Node>() {

            private Converter entryConverter;

            private Converter converter(int level) {
                if (level == 0)
                    return objectConverter;
                if (entryConverter == null)
                    entryConverter = indexEntryConverter(keyConverter, comparator);
                return entryConverter;
            }

            public Tree.Node read(DataInput dataInput, Tree.Node object) throws IOException {
                int level = dataInput.readInt(), number = dataInput.readInt();
                Tree.Node node = createNode(level);
                Converter converter = converter(level);
                for (int i = 0; i < number; i++)
                    node.entries.add(converter.read(dataInput, level == 0 ? null : createIndexEntry(level)));
                return node;
            }

            public void write(DataOutput dataOutput, Tree.Node node) throws IOException {
                dataOutput.writeInt(node.level);
                dataOutput.writeInt(node.number());
                Converter converter = converter(node.level);
                for (Object entry : node.entries)
                    converter.write(dataOutput, entry);
            }
        };
    }

    public abstract static class Node extends ORTree.Node {

        public Node(Tree tree) {
            super(tree);
        }
    }
}

// Stand-in for XXL's xxl.core.indexStructures.Tree, written from PDOM's callers (PDOMTree, BTreeStorage).
package xxl.core.indexStructures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import xxl.core.collections.MapEntry;
import xxl.core.collections.containers.Container;
import xxl.core.cursors.Cursor;
import xxl.core.functions.Function;
import xxl.core.predicates.Predicate;

/**
 * A balanced tree whose nodes live in a container. Leaves are level 0; an index entry created with
 * parent level p lives in a node of level p and points to a node of level p-1, so the root entry
 * has parent level height(). A path is a Stack of MapEntry(index entry, node), root first.
 * <p>
 * The subclass supplies the node layout and the insert, split, query and remove algorithms; this
 * class supplies the skeleton and the steps they call back: growing a new root, the split step
 * that stores the new node and posts its entry to the parent, path navigation and node storage.
 * Nothing here stores a node unless asked to through update or the split and grow steps.
 */
public abstract class Tree {

    protected IndexEntry rootEntry;
    protected Descriptor rootDescriptor;
    /** Set by initialize: item to descriptor, entry to its container, new node to its container, and the split ratios (as Numbers). */
    public Function getDescriptor, getContainer, determineContainer, getSplitMinRatio, getSplitMaxRatio;
    /** Set by initialize: tested on nodes by Node.underflows() and Node.overflows(). */
    public Predicate underflows, overflows;

    /** (Re)starts the tree from rootEntry (null for an empty tree). */
    public Tree initialize(IndexEntry rootEntry, Function getDescriptor, Function getContainer, Function determineContainer,
            Predicate underflows, Predicate overflows, Function getSplitMinRatio, Function getSplitMaxRatio) {
        this.rootEntry = rootEntry;
        this.rootDescriptor = rootEntry == null ? null : rootEntry.descriptor();
        this.getDescriptor = getDescriptor;
        this.getContainer = getContainer;
        this.determineContainer = determineContainer;
        this.underflows = underflows;
        this.overflows = overflows;
        this.getSplitMinRatio = getSplitMinRatio;
        this.getSplitMaxRatio = getSplitMaxRatio;
        return this;
    }

    public int height() {
        return rootEntry == null ? 0 : rootEntry.parentLevel;
    }

    public IndexEntry rootEntry() {
        return rootEntry;
    }

    public Descriptor rootDescriptor() {
        return rootDescriptor;
    }

    /** The descriptor of an index entry, or of a data item through getDescriptor. */
    public Descriptor descriptor(Object entry) {
        return entry instanceof IndexEntry ? ((IndexEntry) entry).descriptor() : (Descriptor) getDescriptor.invoke(entry);
    }

    public abstract Node createNode(int level);

    public abstract IndexEntry createIndexEntry(int parentLevel);

    /** The descriptor covering all the given entries. */
    public abstract Descriptor computeDescriptor(Collection entries);

    /** The entries of level targetLevel (0: data items) whose descriptors overlap queryDescriptor. */
    public abstract Cursor query(Descriptor queryDescriptor, int targetLevel);

    public Cursor query(Descriptor queryDescriptor) {
        return query(queryDescriptor, 0);
    }

    /** All data items; rootDescriptor() is null for an empty tree. */
    public Cursor query() {
        return query(rootDescriptor(), 0);
    }

    public void insert(Object data) {
        insert(data, descriptor(data), 0);
    }

    protected abstract void insert(Object data, Descriptor descriptor, int targetLevel);

    /** Repairs the nodes on path after an insert, bottom up, until path is empty. */
    protected abstract void post(Stack path);

    /** Removes the first item equal to data through a query cursor, and returns it (null if none). */
    public Object remove(Object data) {
        for (Cursor cursor = query(descriptor(data), 0); cursor.hasNext();) {
            Object object = cursor.next();
            if (data.equals(object)) {
                cursor.remove();
                return object;
            }
        }
        return null;
    }

    /**
     * Puts a new root above the current one (or the first root into an empty tree): a node one
     * level up is created and initialized with data before rootEntry changes, then stored under a
     * new root entry. Returns MapEntry(new root entry, new root node).
     */
    protected Object grow(Object data) {
        Node node = createNode(height());
        Descriptor descriptor = node.initialize(data).newDescriptor;
        rootEntry = store(node, node.level + 1, descriptor);
        rootDescriptor = rootEntry.descriptor();
        return new MapEntry(rootEntry, node);
    }

    /** Reserves an id for node, makes its index entry and stores node through it. */
    private IndexEntry store(Node node, int parentLevel, Descriptor descriptor) {
        Object id = ((Container) determineContainer.invoke(node)).reserve(null);
        IndexEntry entry = createIndexEntry(parentLevel).initialize(id).initialize(descriptor);
        entry.update(node, true);
        return entry;
    }

    protected Node node(Stack path) {
        return (Node) ((MapEntry) path.peek()).getValue();
    }

    protected IndexEntry indexEntry(Stack path) {
        return (IndexEntry) ((MapEntry) path.peek()).getKey();
    }

    /** The level of the node on top of path, or height() for an empty path. */
    protected int level(Stack path) {
        return path.isEmpty() ? height() : node(path).level;
    }

    /** Pops the top of path and returns its index entry. */
    protected IndexEntry up(Stack path) {
        return (IndexEntry) ((MapEntry) path.pop()).getKey();
    }

    /** Pushes entry and its node onto path and returns the node. */
    protected Node down(Stack path, IndexEntry entry) {
        Node node = entry.get(true);
        path.push(new MapEntry(entry, node));
        return node;
    }

    /** Stores the node on top of path through its index entry. */
    protected void update(Stack path) {
        indexEntry(path).update(node(path), true);
    }

    /** A reference to a node: the node's id in its container and the descriptor covering it. */
    public abstract static class IndexEntry {

        protected final Tree tree;
        protected final int parentLevel;
        protected Object id;
        protected Descriptor descriptor;

        public IndexEntry(Tree tree, int parentLevel) {
            this.tree = tree;
            this.parentLevel = parentLevel;
        }

        /**
         * Sets the id of the node. A Descriptor argument sets the descriptor instead: a raw call
         * such as BTreeStorage's initialize(descriptorConverter.read(input)) erases to this method.
         */
        public IndexEntry initialize(Object id) {
            if (id instanceof Descriptor)
                return initialize((Descriptor) id);
            this.id = id;
            return this;
        }

        public IndexEntry initialize(Descriptor descriptor) {
            this.descriptor = descriptor;
            return this;
        }

        public Object id() {
            return id;
        }

        /** The level of the node this entry points to. */
        public int level() {
            return parentLevel - 1;
        }

        public Descriptor descriptor() {
            return descriptor;
        }

        public abstract void setDescriptor(Descriptor descriptor);

        public Container container() {
            return (Container) tree.getContainer.invoke(this);
        }

        public Node get(boolean unfix) {
            return (Node) container().get(id, unfix);
        }

        /** Stores node under this entry's id. */
        public abstract void update(Node node, boolean unfix);

        /** Drops the node from its container. */
        public void remove() {
            container().remove(id);
        }

        /** Drops the node and its whole subtree. */
        public void removeAll() {
            if (level() > 0)
                for (Iterator entries = get(true).entries(); entries.hasNext();)
                    ((IndexEntry) entries.next()).removeAll();
            remove();
        }

        /** Steps into this entry's node on path and lets the node choose the child for descriptor. */
        public IndexEntry chooseSubtree(Descriptor descriptor, Stack path) {
            return tree.down(path, this).chooseSubtree(descriptor, path);
        }

        /** Steps into this entry's node on path, adds data to it, then repairs the path. */
        public void growAndPost(Object data, Stack path) {
            tree.down(path, this).grow(data, path);
            tree.post(path);
        }
    }

    /** A node: its level and its entries (data items at level 0, index entries above). */
    public abstract static class Node {

        protected final Tree tree;
        protected int level;
        protected Collection entries;

        public Node(Tree tree) {
            this.tree = tree;
        }

        public Node initialize(int level, Collection entries) {
            this.level = level;
            this.entries = entries;
            return this;
        }

        /** Makes this node hold entry alone (a new root); returns its split info and descriptor. */
        public abstract SplitInfo initialize(Object entry);

        public int level() {
            return level;
        }

        public int number() {
            return entries.size();
        }

        public Iterator entries() {
            return entries.iterator();
        }

        protected abstract void grow(Object data, Stack path);

        /** Called on a new, empty node: moves part of node(path)'s entries into this node. */
        protected abstract SplitInfo split(Stack path);

        protected abstract IndexEntry chooseSubtree(Descriptor descriptor, Stack path);

        protected boolean overflows() {
            return tree.overflows.invoke(this);
        }

        protected boolean underflows() {
            return tree.underflows.invoke(this);
        }

        protected Collection redressOverflow(Stack path) {
            return redressOverflow(path, new ArrayList(), true);
        }

        /**
         * Splits this node (on top of path) if it overflows, adding the new entries to
         * newIndexEntries; if up, stores the node and pops it from path.
         */
        protected abstract Collection redressOverflow(Stack path, List newIndexEntries, boolean up);

        /**
         * The split step for this node (on top of path) below parent: a new node of the same level
         * takes part of the entries (split), is stored under a new index entry, and that entry is
         * added to parent and to newIndexEntries.
         */
        protected Object redressOverflow(Stack path, Node parent, List newIndexEntries) {
            Node newNode = tree.createNode(level);
            SplitInfo splitInfo = newNode.split(path);
            IndexEntry newEntry = tree.store(newNode, parent.level, splitInfo.newDescriptor);
            parent.grow(newEntry, path);
            newIndexEntries.add(newEntry);
            return splitInfo;
        }

        /** number() times the minimal split ratio, at least 1. */
        public int splitMinNumber() {
            return Math.max(1, (int) (number() * ((Number) tree.getSplitMinRatio.invoke(this)).doubleValue()));
        }

        /** number() times the maximal split ratio, at most number()-1. */
        public int splitMaxNumber() {
            return Math.min(number() - 1, (int) (number() * ((Number) tree.getSplitMaxRatio.invoke(this)).doubleValue()));
        }

        /** The result of a split or of a new root: the new node and the descriptor covering it. */
        public static class SplitInfo {

            protected Node newNode;
            protected Stack path;
            protected Descriptor newDescriptor;

            public SplitInfo(Node newNode, Stack path) {
                this.newNode = newNode;
                this.path = path;
            }

            public SplitInfo initialize(Descriptor newDescriptor) {
                this.newDescriptor = newDescriptor;
                return this;
            }

            public Descriptor newDescriptor() {
                return newDescriptor;
            }
        }
    }
}

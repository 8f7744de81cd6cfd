/*
 * A B-tree over QuickInterval1D descriptors whose nodes keep their entries sorted by lower border
 * and track byte size and a changed flag through SizeAwareArrayList. Inserts descend through
 * chooseLeaf, widening the root and each chosen entry's interval on the way. The object is then
 * placed at its sorted slot with grow, and overflowing nodes are split in two. Queries walk the
 * tree with one iterator per level, using binary searches on the borders inside each node. The
 * returned cursor can replace or remove leaf data while repairing underflow and intervals along
 * the path, and index entries write a node back only when its list reports a change.
 */
package com.briviza.pdom.index.impl.xxl.indexStructures;

import com.briviza.pdom.index.impl.btree.IndexableDescriptor;
import com.briviza.pdom.index.util.xxl.SizeAwareArrayList;
import com.briviza.pdom.index.util.xxl.SizeObservable;
import com.briviza.pdom.index.util.xxl.SizeObserver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import xxl.core.collections.MapEntry;
import xxl.core.collections.MappedList;
import xxl.core.cursors.AbstractCursor;
import xxl.core.cursors.Cursor;
import xxl.core.cursors.filters.Filter;
import xxl.core.cursors.sources.EmptyCursor;
import xxl.core.cursors.sources.SingleObjectCursor;
import xxl.core.cursors.unions.Sequentializer;
import xxl.core.functions.Function;
import xxl.core.indexStructures.BTree;
import xxl.core.indexStructures.Descriptor;
import xxl.core.indexStructures.Descriptors;
import xxl.core.indexStructures.ORTree;
import xxl.core.indexStructures.Tree;
import xxl.core.io.converters.Converter;

/**
 * Extends the xxl BTree with interval routing: every descriptor handled here is cast to
 * QuickInterval1D, so descriptors of any other type fail with ClassCastException.
 */
public final class PDOMTree extends BTree {

    /**
     * List that does nothing.
     */
    protected static List DO_NOTHING_LIST = new DoNothingList<>();

    /**
     * Main descriptor to index on key values.
     */
    private IndexableDescriptor descriptor;

    /**
     * One path stack per tree, filled by chooseLeaf and growAndPost during a non-empty insert and
     * cleared afterwards, so every insert call uses the same object.
     */
    private Stack insertionStack;

    /**
     * Only stores the key descriptor, which is handed on to each node list and index entry for
     * byte-size computations; the root stays empty until the first insert.
     */
    public PDOMTree(IndexableDescriptor descriptor) {
        this.descriptor = descriptor;
        this.insertionStack = new Stack();

    }

    protected Tree.IndexEntry chooseLeaf(Descriptor descriptor, int level, Stack stack) {
        Tree.IndexEntry indexEntry = rootEntry;
        // The root interval is cloned before the union because union changes its receiver in
        // place; any other holder of the previous interval object keeps its old value.
        this.rootDescriptor = (QuickInterval1D) ((QuickInterval1D) this.rootDescriptor).clone();
        ((QuickInterval1D) this.rootDescriptor).union(descriptor);
        ((IndexEntry) rootEntry).setDescriptor(this.rootDescriptor);
        // Descends one level per step; each chooseSubtree call widens the chosen entry if needed
        // and works on the same stack that growAndPost later uses to post splits.
        while (indexEntry.level() > level)
            indexEntry = indexEntry.chooseSubtree(descriptor, stack);
        return indexEntry;
    }

    /**
     * Builds the covering interval from only the first and last elements, so it relies on the
     * collection being a List in sorted order; an empty list fails at get(0).
     */
    public Descriptor computeDescriptor(Collection objects) {
        List objectsList = (List) objects;
        return Descriptors.union(descriptor(objectsList.get(0)), descriptor(objectsList.get(objectsList.size() - 1)));
    }

    /**
     * Serializes an interval as two borders, lower (border(false)) then upper (border(true)), and
     * reads them back in the same order into a new QuickInterval1D bound to the given comparator;
     * this pair converter is passed to the inherited single-argument indexEntryConverter.
     */
    public Converter<QuickInterval1D> indexEntryConverter(final Converter borderConverter, final Comparator comparator) {

        return indexEntryConverter(new Converter<QuickInterval1D>() {

            public QuickInterval1D read(DataInput dataInput, QuickInterval1D object) throws IOException {
                return new QuickInterval1D((Comparable) borderConverter.read(dataInput, null), (Comparable) borderConverter.read(dataInput, null), comparator);
            }

            public void write(DataOutput dataOutput, QuickInterval1D object) throws IOException {
                borderConverter.write(dataOutput, object.border(false));
                borderConverter.write(dataOutput, object.border(true));
            }
        });
    }

    /**
     * Indexable node.
     *
     */
    public final class Node extends BTree.Node {

        /**
         * Binds the node to the enclosing tree; its entry list is supplied afterwards by
         * createNode through initialize.
         */
        public Node() {
            super(PDOMTree.this);
        }

        /**
         * @return the entries
         */
        public Collection getEntries(){
            return entries;
        }

        /**
         * These three methods cast entries to SizeAwareArrayList, which createNode always
         * installs; the changed flag lets IndexEntry.update skip writing unchanged nodes.
         */
        public int getByteSize() {
            return ((SizeAwareArrayList) entries).getByteSize();
        }

        public boolean hasChanged() {
            return ((SizeAwareArrayList) entries).hasChanged();
        }

        public void resetHasChanged() {
            ((SizeAwareArrayList) entries).resetHasChangedFlag();
        }

        /**
         * Splits with DO_NOTHING_LIST as the delegate, so whatever the split adds to it is dropped
         * and the caller gets an empty list back.
         */
        protected Collection redressOverflow(Stack stack, boolean updatePath) {
            return redressOverflow(stack, DO_NOTHING_LIST, updatePath);
        }

        @Override
        protected Collection redressOverflow(Stack stack) {
            return super.redressOverflow(stack);
        }

        /**
         * The node must be the top of stack: its path entry is popped to reach the parent, a new
         * root is grown first when the stack is then empty because this node was the root, and the
         * entry is pushed back so the inherited redressOverflow sees the full path. With
         * updatePath the top node is then written and the path moves up one level.
         */
        protected Collection redressOverflow(Stack stack, List delegate, boolean updatePath) {
            if (overflows()) {
                // an overflowing root gets a new root above it before the split
                MapEntry mapEntry = (MapEntry) stack.pop();
                if (stack.isEmpty()) {
                    stack.push(PDOMTree.this.grow(PDOMTree.this.rootEntry()));
                }
                Tree.Node node = PDOMTree.this.node(stack);
                stack.push(mapEntry);
                redressOverflow(stack, node, delegate);
            }
            if (updatePath) {
                PDOMTree.this.update(stack);
                PDOMTree.this.up(stack);
            }
            return delegate;
        }

        /**
         * Returns the run of entries that may overlap the query, from the first whose upper border
         * is at least the query's lower border to the last whose lower border is at most the
         * query's upper border. Example: lower borders 1,4,7, upper 2,5,9, query [3,6]:
         * firstIndexOf gives -2 so first is 1, lastIndexOf gives -3 so last is 1, and only [4,5]
         * is returned. Both searches need those borders in nondecreasing order.
         */
        public Iterator query(Descriptor descriptor) {
            QuickInterval1D qi1d = (QuickInterval1D) descriptor;
            int first = firstIndexOf((List) entries, true, qi1d.border(false), qi1d.comparator());
            // A miss encodes insertion point p as -p-1, and p is the first entry whose upper
            // border exceeds the key.
            if (first < 0)
                first = -first - 1;
            int last = lastIndexOf((List) entries, false, qi1d.border(true), qi1d.comparator());
            // -last-2 turns a miss into p-1, the last entry whose lower border is below the key.
            if (last < 0)
                last = -last - 2;
            return ((List) entries).subList(first, last + 1).iterator();
        }

        /**
         * Binary search returning the lowest index whose chosen border equals key, or -p-1 where p
         * is the first index whose border is greater. On a match it keeps going left while the
         * previous element also equals the key; elements below min are already known to be
         * smaller, so the min < mid check suffices.
         */
        private int firstIndexOf(List list, boolean rightBorder, Object key, Comparator comparator) {
            int min = 0, max = list.size() - 1;
            while (min <= max) {
                int mid = (min + max) / 2;
                int diff = comparator.compare((((QuickInterval1D) descriptor(list.get(mid))).border(rightBorder)), key);
                boolean equal;
                if (diff < 0)
                    equal = false;
                else if (diff > 0)
                    equal = true;
                else {
                    if (min < mid && comparator.compare(((QuickInterval1D) descriptor(list.get(mid - 1))).border(rightBorder), key) == 0)
                        equal = true;
                    else
                        equal = false;
                }
                if (equal)
                    max = mid - 1;
                else if (diff < 0)
                    min = mid + 1;
                else
                    return mid;
            }
            return -min - 1;
        }

        /**
         * Mirror of firstIndexOf: returns the highest index whose chosen border equals key, moving
         * right while the next element also matches, or -p-1 where p is the first index whose
         * border is greater than key.
         */
        private int lastIndexOf(List list, boolean rightBorder, Object key, Comparator comparator) {
            int min = 0, max = list.size() - 1;
            while (min <= max) {
                int mid = (min + max) / 2;
                int diff = comparator.compare((((QuickInterval1D) descriptor(list.get(mid))).border(rightBorder)), key);
                boolean equal;
                if (diff > 0)
                    equal = false;
                else if (diff < 0)
                    equal = true;
                else {
                    if (mid < max && comparator.compare(((QuickInterval1D) descriptor(list.get(mid + 1))).border(rightBorder), key) == 0)
                        equal = true;
                    else
                        equal = false;
                }
                if (equal)
                    min = mid + 1;
                else if (diff > 0)
                    max = mid - 1;
                else
                    return mid;
            }
            return -min - 1;
        }

        /**
         * Routes by lower border: an exact match is taken, a key below every entry (slot -1) goes
         * to entry 0, and otherwise -slot-2 picks the last entry whose lower border is smaller.
         * Example: lower borders 1,4,7 and key 5 give slot -3, so entry 1 is chosen.
         */
        protected ORTree.IndexEntry chooseSubtree(Descriptor descriptor, List list) {
            QuickInterval1D qi1d = (QuickInterval1D) descriptor;
            int slot = indexedBinarySearch(list, false, qi1d.border(false), qi1d.comparator());
            return (PDOMTree.IndexEntry) list.get(slot >= 0 ? slot : slot == -1 ? 0 : -slot - 2);
        }

        /**
         * Plain binary search on one border; with duplicate borders any matching index may be
         * returned, and a miss returns -(p+1) for insertion point p.
         */
        private int indexedBinarySearch(List list, boolean rightBorder, Object key, Comparator comparator) {
            int low = 0, high = list.size() - 1;
            while (low <= high) {
                int mid = (low + high) >> 1;
                Object midVal = list.get(mid);
                int cmp = comparator.compare(((QuickInterval1D) descriptor(midVal)).border(rightBorder), key);
                if (cmp < 0)
                    low = mid + 1;
                else if (cmp > 0)
                    high = mid - 1;
                else
                    return mid; // key found
            }
            return -(low + 1); // key not found.
        }

        /**
         * Picks among the entries that pass refine, then widens the chosen entry's interval to
         * cover descriptor; the clone keeps the in-place union from altering the interval object
         * the entry held, and update(stack) writes the current node so the widened entry is
         * stored.
         */
        protected Tree.IndexEntry chooseSubtree(Descriptor descriptor, Stack stack, Function refine) {
            IndexEntry subtreeIndexEntry = (IndexEntry) chooseSubtree(descriptor, new Filter(entries(), refine));
            if (!subtreeIndexEntry.descriptor().contains(descriptor)) {
                Descriptor rightDescriptor = (Descriptor) subtreeIndexEntry.descriptor().clone();
                rightDescriptor.union(descriptor);
                subtreeIndexEntry.setDescriptor(rightDescriptor);
                PDOMTree.this.update(stack);
            }
            return subtreeIndexEntry;
        }

        /**
         * Same widening as the refine variant but over all entries, with Descriptors.union
         * building the widened interval; the node at the top of stack is written only when
         * widening happened.
         */
        protected Tree.IndexEntry chooseSubtree(Descriptor descriptor, Stack stack) {
            IndexEntry subtreeIndexEntry = (IndexEntry) chooseSubtree(descriptor, (List) entries);
            if (!subtreeIndexEntry.descriptor().contains(descriptor)) {
                subtreeIndexEntry.setDescriptor(Descriptors.union(subtreeIndexEntry.descriptor(), descriptor));
                PDOMTree.this.update(stack);
            }
            return subtreeIndexEntry;
        }

        /**
         * Above leaf level (height() > 0) the first element is an index entry whose interval is
         * cloned so this node's copy is independent of the original object; split info is then
         * built from an empty stack.
         */
        public Tree.Node.SplitInfo initialize(Object object) {
            Stack stack = new Stack();
            if (PDOMTree.this.height() > 0) {
                IndexEntry indexEntry = (IndexEntry) object;
                indexEntry.setDescriptor((Descriptor) indexEntry.descriptor().clone());
            }
            grow(object, stack);
            return createSplitInfo(stack);
        }

        /**
         * Inserts in order of lower border: an equal border lands at the matching index, before
         * that entry, and a miss at its insertion point. Example: lower borders 1,4,7 and new
         * lower 5 give slot -3, index 2.
         */
        protected void grow(Object object, Stack stack) {
            QuickInterval1D qi1d = (QuickInterval1D) PDOMTree.this.descriptor(object);
            int slot = indexedBinarySearch((List) entries, false, qi1d.border(false), qi1d.comparator());
            ((List) entries).add(slot >= 0 ? slot : -slot - 1, object);
        }

        /**
         * Maps each entry to its lower or upper border through a MappedList over entries.
         */
        protected List borders(final boolean rightBorder) {
            return new MappedList((List) entries, new Function() {
                public Object invoke(Object argument) {
                    return pdomInterval(argument).border(rightBorder);
                }
            });
        }

        public QuickInterval1D pdomInterval(Object entry) {
            return (QuickInterval1D) descriptor(entry);
        }

        /**
         * this is the new, empty node and the overflowing node is the top of stack. Entries from
         * (splitMinNumber + splitMaxNumber) / 2 onward move over, e.g. 10 and 20 give index 15,
         * leaving 15 entries behind. addAll must run before the sublist is cleared, since clearing
         * that view removes those entries from the old list. Each half then gets its interval
         * recomputed.
         */
        protected Tree.Node.SplitInfo split(Stack stack) {
            Node oldNode = (Node) node(stack), newNode = this;
            List oldList = (List) oldNode.entries, newList = (List) entries;
            List splitSubList = oldList.subList((oldNode.splitMinNumber() + oldNode.splitMaxNumber()) / 2, oldList.size());
            newList.addAll(splitSubList);
            splitSubList.clear();
            ((PDOMTree.IndexEntry) indexEntry(stack)).setDescriptor(PDOMTree.this.computeDescriptor((List) oldNode.entries));
            return new ORTree.Node.SplitInfo(newNode, stack).initialize(PDOMTree.this.computeDescriptor((List) newNode.entries));
        }

        @Override
        protected boolean overflows() {
            return super.overflows();
        }

        @Override
        protected boolean underflows() {
            return super.underflows();
        }
    }

    /**
     * Concrete index entry.
     *
     */
    public final class IndexEntry extends ORTree.IndexEntry implements SizeObservable {

        /**
         * At most one observer; setSizeObserver replaces any earlier one.
         */
        private SizeObserver sizeObserver;

        /**
         * Supplies the byte sizes of border keys when a size change is reported.
         */
        private IndexableDescriptor sizeDescriptor;

        public IndexEntry(int id, IndexableDescriptor descriptor) {
            super(PDOMTree.this, id);
            sizeDescriptor = descriptor;
        }

        /**
         * Writes the node through the container only when its entry list reports a change, then
         * clears the flag, so updating an unchanged node costs no write.
         */
        public void update(Tree.Node node, boolean mustBeStored) {
            Node theNode = (Node) node;
            if (theNode.hasChanged()) {
                container().update(id(), node, mustBeStored);
                theNode.resetHasChanged();
            }
        }

        /**
         * With an observer present the current descriptor must already be a QuickInterval1D,
         * because its borders are measured before replacement. The reported delta is the new minus
         * the old sum of both border key sizes; e.g. old sizes 8 and 12 and new 8 and 16 report 4.
         */
        public void setDescriptor(Descriptor descriptor) {

            // without an observer only the descriptor is replaced
            if (sizeObserver == null) {
                this.descriptor = descriptor;
                // otherwise the observer is told how much the border sizes changed
            } else {
                QuickInterval1D oldSizeInterval = (QuickInterval1D) this.descriptor;
                QuickInterval1D newSizeInterval = (QuickInterval1D) descriptor;
                int oldSize = sizeDescriptor.getKeySize(oldSizeInterval.border(false))
                        + sizeDescriptor.getKeySize(oldSizeInterval.border(true));
                int newSize = sizeDescriptor.getKeySize(newSizeInterval.border(false))
                        + sizeDescriptor.getKeySize(newSizeInterval.border(true));
                this.descriptor = descriptor;
                sizeObserver.sizeChanged(newSize - oldSize);
            }

        }

        public void setSizeObserver(SizeObserver observer) {
            sizeObserver = observer;
        }

        /**
         * Only the registered observer itself clears the slot; passing any other observer leaves
         * it in place.
         */
        public void removeSizeObserver(SizeObserver observer) {
            if (sizeObserver == observer) {
                sizeObserver = null;
            }
        }

    }

    /**
     * Accepts and drops every add, stays at size 0 and returns null from get; serves as the
     * throwaway split delegate.
     */
    protected final static class DoNothingList<E> extends AbstractList<E> {

        public void add(int index, E element) {
        }

        public boolean add(E element) {
            return true;
        }

        public E get(int index) {
            return null;
        }

        public int size() {
            return 0;
        }
    }

    /**
     * Each node's entries live in a SizeAwareArrayList built from the key descriptor and node id,
     * which the size and changed-flag methods of Node depend on.
     */
    public Tree.Node createNode(int id) {
        return new Node().initialize(id, new SizeAwareArrayList(descriptor, id));
    }

    @Override
    public Tree.IndexEntry createIndexEntry(int id) {
        return new IndexEntry(id, descriptor);
    }


    /**
     * Redresses overflow at the top of stack until the stack is empty; the loop ends only if each
     * redressOverflow call takes at least one entry off the stack.
     */
    protected void post(Stack stack) {

        if (!stack.isEmpty()) {
            while (!stack.isEmpty()) {
                ((Node) node(stack)).redressOverflow(stack);
            }
        }
    }

    /**
     * The first object starts the tree with a clone of its descriptor as root interval; later ones
     * descend through chooseLeaf on insertionStack, which is cleared after growAndPost so the next
     * insert starts with an empty path.
     */
    protected void insert(Object object, Descriptor descriptor, int level) {
        if (rootEntry() == null) {
            rootDescriptor = (Descriptor) descriptor.clone();
            grow(object);
        } else {
            chooseLeaf(descriptor, level, insertionStack).growAndPost(object, insertionStack);
            insertionStack.clear();
        }
    }

    /**
     * Keeps one iterator per level, index 0 for leaves and height() for the root, all empty except
     * the root slot when the tree is non-empty and overlaps the query. Example: height 2 gives
     * three slots with the root entry at index 2.
     */
    public Cursor query(final Descriptor queryDescriptor, final int targetLevel) {
        Iterator[] queryIterator = new Iterator[height() + 1];
        Arrays.fill(queryIterator, EmptyCursor.DEFAULT_INSTANCE);
        if (height() > 0 && queryDescriptor.overlaps(rootDescriptor()))
            queryIterator[height()] = new SingleObjectCursor(rootEntry());
        return new AbstractCursor() {

            // Levels at or below queryAllLevel lie inside a subtree whose interval the query fully
            // contains, so their nodes are listed whole without the border search; 0 means no such
            // subtree is active.
            int queryAllLevel = 0;

            // Last object returned; update compares against it, and after a remove above leaf
            // level its removeAll is called.
            Object toRemove = null;

            // MapEntry(index entry, node) pairs for the nodes being read, used by update and
            // remove to reach the current node and its parents.
            Stack path = new Stack();

            // Depth-first walk: a pending entry above targetLevel is replaced by its node's
            // matching children, placed before the rest of that level's iterator so the walk goes
            // down first; an exhausted level resets its iterator, drops its path entry and moves
            // up.
            public boolean hasNextObject() {
                for (int level = targetLevel;;)
                    if (queryIterator[level].hasNext())
                        if (level == targetLevel)
                            return true;
                        else {
                            Node node;
                            IndexEntry entry = (IndexEntry) queryIterator[level].next();
                            if (entry.level() >= targetLevel) {
                                node = (Node) entry.get(true);
                                Iterator queryfromNode;
                                // A subtree only partly covered by the query is narrowed with
                                // node.query; a fully covered one, or any inside an active fully
                                // covered subtree, is listed whole.
                                if (level > queryAllLevel && !queryDescriptor.contains(entry.descriptor()))
                                    queryfromNode = node.query(queryDescriptor);
                                else {
                                    queryfromNode = node.entries();
                                    // queryAllLevel is set only when nothing else is pending at
                                    // the child's level, because pending siblings there might not
                                    // be fully covered.
                                    if (level > queryAllLevel && !queryIterator[node.level()].hasNext())
                                        queryAllLevel = node.level();
                                }
                                // Java evaluates the array index first, so level already holds the
                                // node's level when the right side reads queryIterator[level];
                                // entries still pending there run after the new ones through
                                // Sequentializer.
                                queryIterator[level = node.level()] = queryIterator[level].hasNext()
                                        ? new Sequentializer(new Iterator[] { queryfromNode, queryIterator[level] }) : queryfromNode;
                                path.push(new MapEntry(entry, node));
                            }
                        }
                    else {
                        // Reaching the root's exhausted iterator ends the walk with false.
                        if (level == height())
                            break;
                        if (level == queryAllLevel)
                            queryAllLevel = 0;
                        if (level(path) == level)
                            path.pop();
                        queryIterator[level++] = EmptyCursor.DEFAULT_INSTANCE;
                    }
                return false;
            }

            public Object nextObject() {
                // Remembers the returned object for a later update or remove.
                return toRemove = queryIterator[targetLevel].next();
            }

            // Only leaf results can be replaced, and only by an object with an equal descriptor,
            // so it keeps its place; the old element leaves through the leaf iterator, the new one
            // is inserted at its sorted slot and the node is written.
            public void update(Object object) throws UnsupportedOperationException, IllegalStateException, IllegalArgumentException {
                super.update(object);
                IndexEntry indexEntry;
                Node node;
                if (targetLevel > 0)
                    throw new IllegalStateException();
                if (targetLevel == 0 && ((Object) descriptor(object)).equals(descriptor(toRemove))) {
                    indexEntry = (IndexEntry) indexEntry(path);
                    node = (Node) node(path);
                    queryIterator[0].remove();
                    node.grow(object, path);
                    indexEntry.update(node, true);
                } else
                    throw new IllegalArgumentException();
            }

            public boolean supportsUpdate() {
                return true;
            }

            // Removing at root level empties the tree. Otherwise the element leaves through its
            // level's iterator and the loop repairs the path: a non-leaf root left with one entry
            // is replaced by that child, an empty node is unlinked and its parent rechecked, an
            // underflowing non-root node is dissolved into a sibling, and otherwise intervals are
            // recomputed up to the root.
            public void remove() throws UnsupportedOperationException, IllegalStateException {
                super.remove();
                IndexEntry indexEntry;
                Node node;
                if (targetLevel >= height()) {
                    rootEntry = null;
                    rootDescriptor = null;
                } else {
                    indexEntry = (IndexEntry) indexEntry(path);
                    node = (Node) node(path);
                    queryIterator[node.level()].remove();
                    for (;;) {
                        if (indexEntry == rootEntry() && node.level() > 0 && node.number() == 1) {
                            rootEntry = (IndexEntry) node.entries().next();
                            rootDescriptor = ((IndexEntry) rootEntry()).descriptor();
                            indexEntry.remove();
                            break;
                        } else if (node.number() == 0) {
                            // The empty node's entry is removed from its parent; with height 1 the
                            // tree becomes empty, else the parent's current entry leaves its level
                            // iterator and the loop checks the parent.
                            up(path);
                            indexEntry.remove();
                            if (height() == 1) {
                                rootEntry = null;
                                rootDescriptor = null;
                                break;
                            } else {
                                indexEntry = (IndexEntry) indexEntry(path);
                                node = (Node) node(path);
                                queryIterator[node.level()].remove();
                            }
                        } else if (indexEntry != rootEntry() && node.underflows()) {
                            // The iterator is taken before the entry is removed so the orphaned
                            // entries can be regrown into the sibling chosen by interval.
                            Iterator iterator = node.entries();
                            indexEntry.setDescriptor(computeDescriptor(node.getEntries()));
                            up(path);
                            indexEntry.remove();
                            queryIterator[level(path)].remove();
                            indexEntry = (IndexEntry) ((Node) node(path)).chooseSubtree(indexEntry.descriptor(), path);
                            PDOMTree.this.update(path);
                            node = (Node) down(path, indexEntry);
                            while (iterator.hasNext())
                                node.grow(iterator.next(), path);
                            // Regrowing may overfill the sibling, which is then split; otherwise
                            // it is written and the walk moves up.
                            if (node.overflows())
                                node.redressOverflow(path);
                            else {
                                PDOMTree.this.update(path);
                                up(path);
                            }
                            indexEntry = (IndexEntry) indexEntry(path);
                            node = (Node) node(path);
                        } else {
                            PDOMTree.this.update(path);
                            // Climbs to the root, recomputing each entry's interval from its node
                            // and writing only when the interval changed; the root interval is
                            // recomputed last.
                            while (up(path) != rootEntry()) {
                                Descriptor oldDescriptor = indexEntry.descriptor();
                                indexEntry.setDescriptor(computeDescriptor(node.getEntries()));
                                if (!((Object) indexEntry.descriptor()).equals(oldDescriptor))
                                    PDOMTree.this.update(path);
                                indexEntry = (IndexEntry) indexEntry(path);
                                node = (Node) node(path);
                            }
                            rootDescriptor = computeDescriptor(node.getEntries());
                            ((IndexEntry) rootEntry).setDescriptor(rootDescriptor);
                            break;
                        }
                    }
                }
                // For targets above leaf level the removed index entry also has removeAll called.
                if (targetLevel > 0)
                    ((IndexEntry) toRemove).removeAll();

            }

            public boolean supportsRemove() {
                return true;
            }
        };
    }

}

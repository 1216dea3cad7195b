/*
 * Keeps key-value entries in a doubly linked list in insertion order and finds keys by a linear
 * scan from the head, so lookups, putIfAbsent and remove take time in proportion to size. Each
 * iterator handed out is registered weakly in mIterators. remove tells every registered iterator
 * about the node before unlinking it, so an iterator standing on or ending at that node can step
 * past it. Entries cannot be changed once appended, and putIfAbsent never replaces a value.
 */
package util.iterablemap;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * LinkedHashMap 的一个子集，基于链表而非哈希表。
 * 按插入顺序迭代，迭代过程中移除元素是安全的。
 * <p>
 * 警告：迭代器保存在 WeakHashMap 中，非线程安全！
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {

    /**
     * mHead and mTail are both null exactly when the list is empty; append and remove update them
     * together.
     */
    private Node<K, V> mHead;

    private Node<K, V> mTail;

    /**
     * Weak keys let an iterator the caller drops be garbage-collected without ever being
     * unregistered; the Boolean values are never read.
     */
    private WeakHashMap<NodeRemovalListener<K, V>, Boolean> mIterators =
            new WeakHashMap<>();

    /**
     * Raised by append and lowered by remove only when a node is found, so it matches the number
     * of linked nodes.
     */
    private int mSize = 0;

    /**
     * 按键查找节点，未找到时返回 null。
     */
    protected Node<K, V> findNode(K k) {
        Node<K, V> node = mHead;
        // The first node whose key equals k wins; the comparison uses the stored key's equals.
        while (node != null && !node.mKey.equals(k)) {
            node = node.mNext;
        }
        return node;
    }

    /**
     * 在队尾追加新项并返回
     */
    protected Node<K, V> append(@NonNull K key, @NonNull V v) {
        Node<K, V> newNode = new Node<>(key, v);
        mSize++;
        // Empty list: the new node becomes both head and tail.
        if (mTail == null) {
            mHead = mTail = newNode;
        } else {
            // append itself does not look for an existing key; only putIfAbsent does, so a direct
            // call with a present key adds a second node that findNode never reaches.
            mTail.mNext = newNode;
            newNode.mPrev = mTail;
            mTail = newNode;
        }
        return newNode;
    }

    /**
     * 反向迭代器
     *
     * @return an iterator, which traverses items in direction from last to first.
     */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        // Starts at the tail and stops after the head as it was at this moment.
        DescendingIterator<K, V> iterator = new DescendingIterator<>(mTail, mHead);
        // Registration is what lets remove move this iterator off a removed node.
        mIterators.put(iterator, false);
        return iterator;
    }

    /**
     * 键不存在时放入新项
     *
     * @return 已存在的旧值。或空
     */
    public V putIfAbsent(@NonNull K key, @NonNull V v) {
        Node<K, V> entry = findNode(key);
        if (entry != null) {
            // The existing value is kept and the new one dropped: putIfAbsent(a, 1) then
            // putIfAbsent(a, 2) returns 1, and a still maps to 1.
            return entry.mValue;
        }
        append(key, v);
        return null;
    }

    /**
     * @return 最早插入的条目
     */
    public Map.Entry<K, V> eldest() {
        // Null when the map is empty.
        return mHead;
    }

    /**
     * 允许在迭代过程中移除项的正向迭代器
     */
    public IteratorWithRemoval iteratorWithRemoval() {
        IteratorWithRemoval iterator = new IteratorWithRemoval();
        mIterators.put(iterator, false);
        return iterator;
    }

    /**
     * @return 最新插入的条目
     */
    public Map.Entry<K, V> newest() {
        return mTail;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap<K, V> other = (SafeIterableMap<K, V>) obj;
        // Different sizes cannot be equal, which saves walking both lists.
        if (this.size() != other.size()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> iterator1 = iterator();
        Iterator<Map.Entry<K, V>> iterator2 = other.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry<K, V> next1 = iterator1.next();
            Object next2 = iterator2.next();
            // Entries are compared pairwise in iteration order with Node.equals, so {a=1, b=2} and
            // {b=2, a=1} are unequal because their first entries differ.
            if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        return !iterator1.hasNext() && !iterator2.hasNext();
    }

    @NonNull
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // Walks from the head to the tail as they were at this moment.
        AscendingIterator<K, V> iterator = new AscendingIterator<>(mHead, mTail);
        mIterators.put(iterator, false);
        return iterator;
    }

    /**
     * 如果有映射将移除
     *
     * @return the previous value associated with the specified key,
     * or {@code null} if there was no mapping for the key.
     */
    public V remove(@NonNull K key) {
        Node<K, V> toRemove = findNode(key);
        if (toRemove == null) {
            return null;
        }
        mSize--;
        // Iterators are told while the node still links to its neighbours, so their callbacks can
        // still step from it to the next or previous node.
        if (!mIterators.isEmpty()) {
            for (NodeRemovalListener<K, V> iter : mIterators.keySet()) {
                iter.onNodeRemoved(toRemove);
            }
        }

        if (toRemove.mPrev != null) {
            toRemove.mPrev.mNext = toRemove.mNext;
        } else {
            mHead = toRemove.mNext;
        }

        if (toRemove.mNext != null) {
            toRemove.mNext.mPrev = toRemove.mPrev;
        } else {
            mTail = toRemove.mPrev;
        }
        // The links are cleared only after every iterator has been told, since their callbacks
        // read them.
        toRemove.mNext = null;
        toRemove.mPrev = null;
        return toRemove.mValue;
    }

    /**
     * @return 当前的类映射的大小
     */
    public int size() {
        return mSize;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            // Node.toString gives key=value, so a map reads like [a=1, b=2].
            sb.append(iterator.next().toString());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * A list node that is also the entry handed to callers; the key and value are final and
     * setValue throws, so callers cannot change an entry.
     */
    static class Node<K, V> implements Map.Entry<K, V> {
        @NonNull
        final K mKey;

        @NonNull
        final V mValue;

        Node<K, V> mNext;

        Node<K, V> mPrev;

        Node(@NonNull K key, @NonNull V value) {
            mKey = key;
            mValue = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node<K, V> entry = (Node<K, V>) obj;

            // Only the key and value take part; the list links are ignored.
            return mKey.equals(entry.mKey) && mValue.equals(entry.mValue);
        }

        @NonNull
        @Override
        public K getKey() {
            return mKey;
        }

        @NonNull
        @Override
        public V getValue() {
            return mValue;
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return mKey + "=" + mValue;
        }
    }

    /**
     * Walks from a start node towards an end node fixed at creation, using forward for each step.
     * The end moves back when that node is removed, so the walk never runs past its original
     * range.
     */
    private abstract static class NodeIterator<K, V> implements Iterator<Map.Entry<K, V>>,
            NodeRemovalListener<K, V> {
        Node<K, V> mEnd;

        Node<K, V> mNext;

        NodeIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            mEnd = expectedEnd;
            mNext = start;
        }

        private Node<K, V> nextNode() {
            // Stops after mEnd has been returned, so entries appended after the iterator was made
            // are not visited; a null end means the range was empty or has emptied.
            if (mNext == mEnd || mEnd == null) {
                return null;
            }
            return forward(mNext);
        }

        @Override
        public boolean hasNext() {
            return mNext != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            Node<K, V> result = mNext;
            mNext = nextNode();
            return result;
        }

        @Override
        public void onNodeRemoved(@NonNull Node<K, V> node) {

            // The only node left in range is both the next and the end, so removing it ends the
            // iteration.
            if (mEnd == node && node == mNext) {
                mNext = null;
                mEnd = null;
            }

            // 终点被移除时，终点退回到前一个节点
            if (mEnd == node) {
                // Example, ascending over a, b, c with mNext at b: removing c moves the end back
                // to b, so next returns b and then the iteration stops.
                mEnd = backward(mEnd);
            }

            if (mNext == node) {
                // Runs after the end check above, so when the removed node was the next one, the
                // step uses the already updated end and the node's still intact links.
                mNext = nextNode();
            }
        }

        abstract Node<K, V> backward(Node<K, V> node);

        abstract Node<K, V> forward(Node<K, V> node);
    }

    static class AscendingIterator<K, V> extends NodeIterator<K, V> {

        /**
         * Ascending order: forward follows mNext and backward follows mPrev.
         */
        AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> forward(Node<K, V> entry) {
            return entry.mNext;
        }

        @Override
        Node<K, V> backward(Node<K, V> entry) {
            return entry.mPrev;
        }
    }

    private static class DescendingIterator<K, V> extends NodeIterator<K, V> {

        /**
         * Swapping the two directions lets the same NodeIterator logic walk from the tail to the
         * head.
         */
        DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> forward(Node<K, V> entry) {
            return entry.mPrev;
        }

        @Override
        Node<K, V> backward(Node<K, V> entry) {
            return entry.mNext;
        }
    }

    /**
     * 正向迭代器，支持在迭代过程中移除元素。
     */
    private class IteratorWithRemoval implements Iterator<Map.Entry<K, V>>,
            NodeRemovalListener<K, V> {

        /**
         * True until the first next call; mCurrent is the entry last returned.
         */
        private boolean mBeforeStart = true;

        private Node<K, V> mCurrent;

        @Override
        public void onNodeRemoved(@NonNull Node<K, V> entry) {
            // Steps back to the predecessor so the following next lands on the removed node's
            // successor; removing the head steps back to null, and the iterator starts again from
            // the new mHead.
            if (entry == mCurrent) {
                mCurrent = mCurrent.mPrev;
                mBeforeStart = mCurrent == null;
            }
        }

        @Override
        public boolean hasNext() {
            // Not bounded by an end node: it keeps finding successors, so entries appended during
            // the iteration are visited too.
            return mBeforeStart ? mHead != null
                    : !(mCurrent == null || mCurrent.mNext == null);

        }

        @Override
        public Map.Entry<K, V> next() {
            if (mBeforeStart) {
                mBeforeStart = false;
                mCurrent = mHead;
            } else {
                // Past the end this yields null.
                mCurrent = mCurrent != null ? mCurrent.mNext : null;
            }
            return mCurrent;
        }
    }

    /**
     * Implemented by every iterator the map registers; remove calls it once for each removed node.
     */
    interface NodeRemovalListener<K, V> {
        /**
         * 记录下的项已被移除
         */
        void onNodeRemoved(@NonNull Node<K, V> entry);
    }
}

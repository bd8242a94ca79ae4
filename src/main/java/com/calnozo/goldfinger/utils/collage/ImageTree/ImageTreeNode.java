package com.calnozo.goldfinger.utils.collage.ImageTree;

import android.support.annotation.NonNull;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Represents an image tree. Each leaf is a bundle holding an image.
public class ImageTreeNode<T> implements Iterable<ImageTreeNode<T>>, Comparable<ImageTreeNode<T>> {
    public String label;
    public T data;
    public ImageTreeNode<T> parent;
    public ImageTreeNode<T> left;
    public ImageTreeNode<T> right;
    public boolean designatedLeaf = false;

    // these properties are for image nodes (leaf nodes) only
    public String from = "New";
    /**
     * Defaults of 1 keep an unset node's size and ratio non-zero.
     */
    public double aspectRatio = 1, height = 1, width = 1;
    public double calculatedCost = 0;

    /**
     * Deep-copies the subtree and rewires each copied child's parent to its new copy. width and
     * calculatedCost are not copied and stay at their defaults; the copy's own parent is left
     * null.
     */
    public ImageTreeNode(ImageTreeNode<T> toCopy) {
        if (toCopy == null) {
            return;
        }
        from = toCopy.from;
        label = toCopy.label;
        aspectRatio = toCopy.aspectRatio;
        height = toCopy.height;
        designatedLeaf = toCopy.designatedLeaf;
        data = toCopy.data;
        if (toCopy.left != null) {
            left = new ImageTreeNode<>(toCopy.left);
            left.parent = this;
        }
        if (toCopy.right != null) {
            right = new ImageTreeNode<>(toCopy.right);
            right.parent = this;
        }
    }

    public ImageTreeNode() { }

    /**
     * Counts this node and all its descendants; a leaf counts as 1.
     */
    public int size() {
        int sum = 1;
        if (this.left == null && this.right == null) {
            return 1;
        } else if (this.left != null) {
            sum += this.left.size();
        }
        if (this.right != null) {
            sum += this.right.size();
        }
        return sum;
    }

    /**
     * Picks a node from this subtree with even odds. Selection 0 returns this node; otherwise the
     * in-order walk stops at the selection-th node other than this one, so for size 5 and
     * selection 3 it returns the third such node in order.
     */
    public ImageTreeNode<T> getRandomNode() {
        int size = this.size();
        if (size > 0) {
            int selection = (int) (Math.random() * size);
            if (selection == 0) {
                return this;
            }
            // selection is at least one at this point, so walk the tree in order until we reach it
            Iterator<ImageTreeNode<T>> iterator = this.iterator();
            ImageTreeNode<T> result = null;
            int i = 0;
            while (i < selection && iterator.hasNext()) {
                result = iterator.next();
                if (result != this) {
                    i++;
                }
            }

            return result;
        } else {
            return this;
        }
    }

    @Override
    public Iterator<ImageTreeNode<T>> iterator() {
        return new ImageTreeIterator(this);
    }

    /**
     * Determines whether this node is a full binary tree (i.e. all nodes with either two or no children)
     *
     * @return true if it has no half-leaves (nodes with exactly one child).
     */
    public boolean isFull() {
        Iterator<ImageTreeNode<T>> iterator = this.iterator();
        while (iterator.hasNext()) {
            ImageTreeNode<T> node = iterator.next();
            // XOR is true exactly when one child is present and the other is absent.
            if ((node.left == null) ^ (node.right == null)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int compareTo(@NonNull ImageTreeNode<T> another) {
        return 0;
    }

    /**
     * In-order iterator that uses parent links instead of a stack. It walks up through parents, so
     * on a subtree whose root has a parent it can continue past that subtree.
     */
    private class ImageTreeIterator implements Iterator<ImageTreeNode<T>> {
        private ImageTreeNode<T> next;

        public ImageTreeIterator(ImageTreeNode<T> next) {
            this.next = next;
            if (this.next != null) {
                while (this.next.left != null) {
                    this.next = this.next.left;
                }
            }
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public ImageTreeNode<T> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            ImageTreeNode<T> result = next;

            // With a right child, the successor is the leftmost node of the right subtree.
            if (next.right != null) {
                next = next.right;
                while (next.left != null) {
                    next = next.left;
                }
            } else {
                // Otherwise climb until coming up from a left child; that parent is next. Reaching
                // the root from the right side ends iteration.
                while (next.parent != null) {
                    if (next.parent.left == next) {
                        next = next.parent;
                        return result;
                    }
                    next = next.parent;
                }
                next = null;
            }
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}

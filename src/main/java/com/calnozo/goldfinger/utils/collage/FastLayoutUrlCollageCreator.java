/*
 * Builds a share collage by using a genetic search to pick a binary layout tree for a set of image
 * bundles, then drawing it to a bitmap. Each candidate tree has H and V inner nodes and L leaves
 * that hold one bundle each. A tree is sized by solveLayout and then scored by calculateCost, in
 * that order, because the score reads the sizes solveLayout stores on the nodes. The cheapest
 * trees of each generation become parents for mutations and crossovers. The winning tree is
 * centred on the canvas, its leaf images are loaded through Picasso and drawn, and branding text
 * is added at the bottom.
 */
package com.calnozo.goldfinger.utils.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.calnozo.goldfinger.KeepApplication;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.models.ImageBundle;
import com.calnozo.goldfinger.interfaces.CollageCallback;
import com.calnozo.goldfinger.utils.collage.ImageTree.ImageTreeNode;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.text.ProximaNovaFactory;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Instances hold the size settings that both the layout search and the drawing read, so a setter
 * call only affects collages started after it.
 */
public class FastLayoutUrlCollageCreator implements UrlCollageCreator {

    private static final String TAG = "FastLayoutUrlCollageCreator";

    /**
     * Weights of the two cost terms: the uncovered share of the canvas counts twice as much as the
     * importance mismatch.
     */
    private static final double IMAGE_COVERAGE_IMPORTANCE_FACTOR = 2;
    private static final double IMAGE_SIZE_IMPORTANCE_FACTOR = 1;

    /**
     * The search stops at the first of three limits: a best cost at or below 0.01, 50 generations
     * without a lower cost, or 100 generations.
     */
    private static final double STOP_THRESHHOLD = .01;
    private static final int STOP_THRESHHOLD_WITHOUT_BETTER_SCORE = 50;
    private static final int MAX_GENERATIONS = 100;

    /**
     * Population sizes per generation: the 10 fittest trees are kept as parents and the population
     * is topped up to 610.
     */
    private static final int DEFAULT_GENERATION_SIZE = 610;
    private static final int GENERATION_SELECTION_SIZE = 10;
    private static final int MUTATIONS_PER_GENERATION = 150;
    private static final int CROSSOVERS_PER_GENERATION = 150;
    private static final int NEW_TREES_PER_GENERATION = 300;
    private static final int DEFAULT_MIN_IMAGES = 4;
    private static final int DEFAULT_MAX_IMAGES = 7;

    private int padding = 17;
    private int brandingHeight = 75;
    private int totalHeight = 1000;
    private int totalWidth = 1000;
    /**
     * These derived sizes depend on the fields declared above them, so declaration order matters;
     * with the defaults the layout area is 983 wide (1000 - 17) and 908 tall (1000 - 75 - 17).
     */
    private int canvasHeight = totalHeight - brandingHeight - padding;
    private int canvasWidth = totalWidth - padding;

    /**
     * Each setter recomputes the derived canvas size at once, so the sizes stay consistent
     * whatever order the setters are called in.
     */
    public void setBrandingHeight(int brandingHeight) {
        this.brandingHeight = brandingHeight;
        this.canvasHeight = this.totalHeight - this.brandingHeight - padding;
    }

    public void setTotalHeight(int totalHeight) {
        this.totalHeight = totalHeight;
        this.canvasHeight = this.totalHeight - this.brandingHeight - padding;
    }

    public void setTotalWidth(int totalWidth) {
        this.totalWidth = totalWidth;
        this.canvasWidth = totalWidth - padding;
    }

    /**
     * Padding is subtracted once from each dimension and again from each image's size when it is
     * drawn, so it also sets the gap between cells.
     */
    public void setPadding(int padding) {
        this.padding = padding;
        this.canvasHeight = this.totalHeight - this.brandingHeight - padding;
        this.canvasWidth = this.totalWidth - padding;
    }

    public FastLayoutUrlCollageCreator() {
    }
    
    /**
     * Runs the search and drawing synchronously. Leaf images are fetched with Picasso's blocking
     * get, so this must run off the main thread. The returned bitmap is totalWidth by totalHeight.
     */
    @Override
    public Bitmap createCollage(Collection<ImageBundle> images, final String brandingText) {
        long startTime = new Date().getTime();

        // Kept at least 1 by getTotalImportance, so the importance shares computed from it never
        // divide by zero.
        double totalImportance = getTotalImportance(images);

        // Orders trees by ascending cost, so poll returns the cheapest. Costs are cached on the
        // node when first computed, so a tree must have its layout solved before it is inserted.
        PriorityQueue<ImageTreeNode<ImageBundle>> parents = new PriorityQueue<ImageTreeNode<ImageBundle>>(GENERATION_SELECTION_SIZE, new Comparator<ImageTreeNode<ImageBundle>>() {
            @Override
            public int compare(ImageTreeNode<ImageBundle> lhs, ImageTreeNode<ImageBundle> rhs) {
                return (calculateCost(lhs, canvasWidth, canvasHeight, totalImportance) - calculateCost(rhs, canvasWidth, canvasHeight, totalImportance)) > 0 ? 1 : -1;
            }
        });

        double smallestCost = Double.MAX_VALUE;
        int numGenerationsWithoutImprovedCost = 0;
        // The no-improvement counter is reset during selection and then incremented at the end of
        // the generation. After an improving generation it therefore holds 1, and the run ends
        // once 49 more generations pass with no lower cost.
        for(int generation=0; generation<MAX_GENERATIONS && (smallestCost>STOP_THRESHHOLD) && (numGenerationsWithoutImprovedCost<STOP_THRESHHOLD_WITHOUT_BETTER_SCORE); generation++) {
            PriorityQueue<ImageTreeNode<ImageBundle>> popPQ = new PriorityQueue<ImageTreeNode<ImageBundle>>(DEFAULT_GENERATION_SIZE, new Comparator<ImageTreeNode<ImageBundle>>() {
                @Override
                public int compare(ImageTreeNode<ImageBundle> lhs, ImageTreeNode<ImageBundle> rhs) {
                    return (calculateCost(lhs, canvasWidth, canvasHeight, totalImportance) - calculateCost(rhs, canvasWidth, canvasHeight, totalImportance)) > 0 ? 1 : -1;
                }
            });

            // Then add the last generation's most fit individuals
            popPQ.addAll(parents);

            // Add some mutations of the last generation's most fit individuals
            List<ImageTreeNode<ImageBundle>> parentList = new ArrayList<ImageTreeNode<ImageBundle>>(parents.size());
            // In the first generation there are no parents, so the mutation and crossover loops
            // are skipped and the population is made entirely of random trees.
            for(ImageTreeNode<ImageBundle> parent : parents) {
                parentList.add(parent);
            }

            // Each mutation picks a random parent, so the same parent can be used many times.
            for (int i = 0; i < MUTATIONS_PER_GENERATION && !parentList.isEmpty(); i++) {
                ImageTreeNode<ImageBundle> mutate = mutate(parentList.get((int) (Math.random() * parentList.size())));
                mutate.from = mutate.from + "/MutationGeneration" + generation;
                // Mutated and crossed children get a new layout because their shape or image
                // placement differs from the parent's.
                solveLayout(mutate, canvasWidth, canvasHeight);
                popPQ.add(mutate);
            }

            // Both indices may land on the same parent, which crosses a tree with itself. A failed
            // crossover returns null and is skipped, so fewer than 300 children may result.
            for (int i = 0; i < CROSSOVERS_PER_GENERATION && !parentList.isEmpty(); i++) {
                int firstIndex = (int) (Math.random() * parentList.size());
                int secondIndex = (int) (Math.random() * parentList.size());
                List<ImageTreeNode<ImageBundle>> crossovers = crossover(parentList.get(firstIndex), parentList.get(secondIndex));
                if(crossovers == null) {
                    continue;
                }

                for (ImageTreeNode<ImageBundle> child : crossovers) {
                    child.from = child.from + "/CrossoverGeneration" + generation;
                    solveLayout(child, canvasWidth, canvasHeight);
                    popPQ.add(child);
                }
            }
            // Parents were already copied into popPQ and parentList, so clearing them here frees
            // the queue for this generation's selection.
            parents.clear();

            // Generate random individuals until we reach the desired size
            while (popPQ.size() < DEFAULT_GENERATION_SIZE) {
                try {
                    // buildImageTree removes bundles from the list it is given, so each attempt
                    // gets a fresh copy. With 10 parents, up to 150 mutants and up to 300
                    // crossover children, at least 150 random trees are added each generation.
                    ImageTreeNode<ImageBundle> root = buildImageTree(new ArrayList<ImageBundle>(images));
                    root.from = root.from + "BornGeneration" + generation;
                    solveLayout(root, canvasWidth, canvasHeight);
                    popPQ.add(root);
                } catch(RuntimeException e) {
                    e.printStackTrace();
                }
            }

            // Then add the best out to the parents
            while (!popPQ.isEmpty() && parents.size() < GENERATION_SELECTION_SIZE) {
                // The queue yields trees cheapest first, so the first poll of each generation
                // decides whether smallestCost improves.
                ImageTreeNode<ImageBundle> pop = popPQ.poll();
                double calculatedCost = calculateCost(pop, canvasWidth, canvasHeight, totalImportance);

                if(calculatedCost < smallestCost) {
                    smallestCost = calculatedCost;
                    numGenerationsWithoutImprovedCost = 0;
                }
                parents.add(pop);
            }
            numGenerationsWithoutImprovedCost++;
            KLog.v(TAG, "Generation " + generation + " best score: " + smallestCost);
        }

        // The cheapest surviving parent is the result.
        ImageTreeNode<ImageBundle> bestNode = parents.poll();
        long endTime = new Date().getTime();
        KLog.v(TAG, "Best result in " + (endTime - startTime) + "ms: " + bestNode);

        // The canvas we draw on is bigger than our collage; it includes padding!
        Bitmap collage = Bitmap.createBitmap(this.canvasWidth + this.padding, this.canvasHeight + this.brandingHeight + this.padding, Bitmap.Config.ARGB_8888);
        Canvas collageCanvas = new Canvas(collage);
        // Centres the tree in the layout area and then shifts it by the padding. With the default
        // sizes and a 983 by 491.5 tree, offsetW is 0 + 17 = 17 and offsetH is (int) 416.5 / 2 +
        // 17 = 208 + 17 = 225.
        int offsetW = ((int) (this.canvasWidth - bestNode.width) / 2) + this.padding;
        int offsetH = ((int) (this.canvasHeight - bestNode.height) / 2) + this.padding;
        int borderColor = KeepApplication.getContext().getResources().getColor(R.color.share_collage_divider);
        // Arguments go in y, x order to match drawImageTree's parameters.
        drawImageTree(bestNode, collageCanvas, offsetH, offsetW, this.padding, borderColor);

        // Draw the collage over a background of the divider color
        Bitmap collageWithUserBorders = Bitmap.createBitmap(this.canvasWidth + this.padding, this.canvasHeight + this.brandingHeight + this.padding, Bitmap.Config.ARGB_8888);
        Canvas userBordersCanvas = new Canvas(collageWithUserBorders);
        // Filling with the divider colour first, then drawing the collage on top, lets every area
        // the first bitmap left undrawn show that colour. This includes the gaps between images
        // and any cell whose image failed to load.
        userBordersCanvas.drawColor(borderColor);
        userBordersCanvas.drawBitmap(collage, 0, 0, null);

        KLog.v(TAG, "Download/draw time: " + (new Date().getTime() - endTime) + "ms");

        return drawBranding(collageWithUserBorders, brandingText);
    }

    /**
     * Runs the synchronous overload on a new thread, which keeps the blocking image loads off the
     * caller's thread. The callback is invoked on that new thread, not on the caller's.
     */
    @Override
    public void createCollage(final Collection<ImageBundle> images, final String brandingText, final CollageCallback callback) {
        // go to another thread for this
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Bitmap result = createCollage(images, brandingText);
                // A null bitmap is reported to the callback as a failure.
                if (result != null) {
                    callback.onCollageCreationSuccess(result);
                }
                else {
                    callback.onCollageCreationFailed(new Exception("Failed to create bitmap"));
                }
            }
        };
        new Thread(task).start();
    }

    // Builds a random tree with at most DEFAULT_MAX_IMAGES leaves
    private ImageTreeNode<ImageBundle> buildImageTree(List<ImageBundle> images) throws RuntimeException {
        // Picks the leaf count uniformly between min(size, 4) and min(size, 7). For example, 5
        // bundles give 4 or 5 leaves, 10 bundles give 4 to 7 leaves, and 3 bundles always give 3.
        int numFragmentsToBuild = Math.min(images.size(), DEFAULT_MAX_IMAGES);

        int smallerNumFragments = Math.min(images.size(), DEFAULT_MIN_IMAGES);
        if(numFragmentsToBuild != smallerNumFragments) {
            // Set the piece range here
            numFragmentsToBuild = (int) (Math.random() * (numFragmentsToBuild - smallerNumFragments + 1)) + smallerNumFragments;
        }

        // A single leaf needs no inner node, so it becomes the whole tree.
        if (numFragmentsToBuild == 1) {
            ImageBundle data = images.get(0);
            return createRandomLNode(null, data);
        }

        // openSpots holds the inner nodes that still have a free child slot. A node leaves the
        // list once its right child is set, and left slots are always filled first.
        ImageTreeNode<ImageBundle> rootNode = createRandomINode(null);
        List<ImageTreeNode<ImageBundle>> openSpots = new ArrayList<ImageTreeNode<ImageBundle>>(numFragmentsToBuild);
        openSpots.add(rootNode);

        // Adds n - 2 more inner nodes for a total of n - 1, which leaves exactly n free child
        // slots for the n leaves. For 4 leaves that is 3 inner nodes.
        for (int i = 1; i < numFragmentsToBuild - 1; i++) {
            ImageTreeNode<ImageBundle> node = openSpots.get((int) (Math.random() * openSpots.size()));
            // Attach a new I node to a random open spot
            if (node.left == null) {
                node.left = createRandomINode(node);
                openSpots.add(node.left);
            } else {
                node.right = createRandomINode(node);
                openSpots.add(node.right);
                openSpots.remove(node);
            }
        }

        // Each leaf takes a random bundle and removes it from the list, so no bundle appears twice
        // in a tree.
        for (int i = 0; i < numFragmentsToBuild; i++) {
            ImageTreeNode<ImageBundle> node = openSpots.get((int) (Math.random() * openSpots.size()));
            // Fill a random open spot with an L node holding a random image
            int index = (int) (Math.random() * images.size());
            ImageBundle data = images.get(index);
            images.remove(index);

            if (node.left == null) {
                node.left = createRandomLNode(node, data);
            } else {
                node.right = createRandomLNode(node, data);
                openSpots.remove(node);
            }
        }

        // The caller catches this exception and builds another tree.
        if (!rootNode.isFull()) {
            throw new RuntimeException("Something went wrong creating the tree");
        }

        return rootNode;
    }

    // Builds dimensions and placement of image tree into box 0<=x<=width, 0<=y<=height
    private void solveLayout(ImageTreeNode<ImageBundle> n, double width, double height) {
        // Fits the tree's natural aspect ratio into the box. At 983 by 908, a ratio of 2 keeps
        // width 983 and gives height 491.5. A ratio of 0.5 gives 908 * 0.5 = 454, so width becomes
        // 454 and height 908.
        double naturalAspectRatio = computeAspectRatio(n);
        if (!(width < height * naturalAspectRatio)) {
            // Limit the width to what the height allows
            width = height * naturalAspectRatio;
        }

        // computeAspectRatio must run first because computeDimensions reads the aspectRatio it
        // stores on every node.
        computeDimensions(n, width, width / naturalAspectRatio);
    }

    // Compute aspect ratio for all subtrees
    private double computeAspectRatio(ImageTreeNode<ImageBundle> node) {
        // Stays 1 for a leaf with no data or zero height, and for an inner node whose label is
        // neither H nor V.
        node.aspectRatio = 1; // default

        // An H node stacks its children vertically (see drawImageTree), so its ratio is the
        // harmonic combination. Two square children give 1 / (1 + 1) = 0.5 under H and 1 + 1 = 2
        // under V, which places them side by side.
        if (node.left != null || node.right != null) {
            if (node.label.equals("H")) {
                // H pane: 1/n = 1/l + 1/r
                node.aspectRatio = 1 / (1 / computeAspectRatio(node.left) + 1 / computeAspectRatio(node.right));
            } else if (node.label.equals("V")) {
                node.aspectRatio = computeAspectRatio(node.left) + computeAspectRatio(node.right);
            }
        } else if (node.data != null && node.data.height != 0) {
            node.aspectRatio = node.data.width / node.data.height;
        }

        return node.aspectRatio;
    }

    // Compute widths and heights for each node
    // Each node is given a box, which is shrunk to fit its aspect ratio
    private void computeDimensions(ImageTreeNode<ImageBundle> node, double width, double height) {
        // The box is narrowed until it fits the node's ratio. A 400 by 400 box with ratio 2
        // becomes 400 by 200; with ratio 0.5 it becomes 200 by 400.
        double naturalAspectRatio = node.aspectRatio;

        // Shrink our possible region to fit the natural aspect ratio
        double finalWidth = Math.min(width, height * naturalAspectRatio);
        double finalHeight = finalWidth / naturalAspectRatio;

        node.width = finalWidth;
        node.height = finalHeight;

        // Leaves stop the recursion here.
        if (node.left == null || node.right == null) {
            return;
        }

        if (node.label.equals("V")) {
            computeDimensions(node.left, finalWidth, finalHeight);
            computeDimensions(node.right, finalWidth, finalHeight);
        } else if (node.label.equals("H")) {
            computeDimensions(node.left, finalWidth, finalHeight);
            computeDimensions(node.right, finalWidth, finalHeight);
        }
    }

    // Cost function
    private double calculateCost(ImageTreeNode<ImageBundle> root, double width, double height, double totalImportance) {
        // A stored cost of exactly 0 counts as not computed, so such a tree is scored again on
        // every comparison.
        if(root.calculatedCost != 0) {
            return root.calculatedCost;
        }

        // For example, an area fit of 0.1 and an importance fit of 0.05 give 2 * 0.1 + 1 * 0.05 =
        // 0.25.
        root.calculatedCost = IMAGE_COVERAGE_IMPORTANCE_FACTOR * calculateAreaFit(root, width, height) +
                IMAGE_SIZE_IMPORTANCE_FACTOR * calculateImageImportanceFit(root, width, height, totalImportance);
        return root.calculatedCost;
    }

    // Returns a value between [0 - 1]; the lower, the better
    // One minus the share of the area covered by the leaves
    private double calculateAreaFit(ImageTreeNode<ImageBundle> node, double width, double height) {
        // Only leaf areas count, as shares of the full box. Leaves covering half of it give 1 -
        // 0.5 = 0.5.
        double totalArea = width * height;
        double error = 0;

        for (ImageTreeNode<ImageBundle> kid : node) {
            if (kid.left == null && kid.right == null) {
                error += (kid.width * kid.height) / totalArea;
            }
        }
        return 1 - error;
    }

    private double calculateImageImportanceFit(ImageTreeNode<ImageBundle> node, double width, double height, double totalImportance) {
        double totalArea = width * height;

        double error = 0;
        for (ImageTreeNode<ImageBundle> kid : node) {
            if (kid.left == null && kid.right == null && kid.data != null) {
                // idealSize is the bundle's share of total importance and actualSize is its share
                // of the box's area. With importance 2 of 10, the ideal share is 0.2. An actual
                // share of 0.08 has a ratio of 0.4, below 0.5, so the error is (5 * -0.12)^2 =
                // 0.36. An actual share of 0.3 adds only (0.1)^2 = 0.01.
                double idealSize = kid.data.importance / totalImportance;
                double actualSize = (kid.width * kid.height) / totalArea;
                double factor = (actualSize/idealSize < 0.5) ? 5 : 1; // Heavily penalize undersized
                error += Math.pow(factor * (actualSize - idealSize), 2);
            }
        }
        return error;
    }

    /**
     * An empty collection or an all-zero total returns 1, so it can safely be used as a divisor.
     */
    private int getTotalImportance(Collection<ImageBundle> images) {
        int total = 0;
        for(ImageBundle imageBundle : images) {
            total += imageBundle.importance;
        }
        return Math.max(total, 1);
    }

    private ImageTreeNode<ImageBundle> createRandomINode(ImageTreeNode<ImageBundle> parent) {
        ImageTreeNode<ImageBundle> I = new ImageTreeNode<ImageBundle>();
        I.designatedLeaf = false;
        // H and V are chosen with equal chance.
        I.label = (Math.random() * 2 < 1) ? "H" : "V";
        I.parent = parent;
        return I;
    }

    private ImageTreeNode<ImageBundle> createRandomLNode(ImageTreeNode<ImageBundle> parent, ImageBundle data) {
        ImageTreeNode<ImageBundle> L = new ImageTreeNode<ImageBundle>();
        L.designatedLeaf = true;
        L.label = "L";
        L.parent = parent;
        L.data = data;
        return L;
    }

    /**
     * Works on a copy made by the ImageTreeNode copy constructor and returns that copy.
     */
    private ImageTreeNode<ImageBundle> mutate(final ImageTreeNode<ImageBundle> parent) {
        if(parent == null) {
            return null;
        }

        ImageTreeNode<ImageBundle> child = new ImageTreeNode<ImageBundle>(parent);

        // The second node is redrawn until it is the same kind as the first, leaf or inner. This
        // means leaves swap only bundles and inner nodes swap only H and V labels, so a leaf never
        // gets an H or V label. If both picks are the same node, the child is unchanged.
        ImageTreeNode<ImageBundle> first = child.getRandomNode();
        boolean firstIsLeaf = first.left == null && first.right == null;
        ImageTreeNode<ImageBundle> second = child.getRandomNode();
        while(firstIsLeaf != (second.left == null && second.right == null)) {
            second = child.getRandomNode();
        }

        String tempLabel = first.label;
        ImageBundle tempData = first.data;

        first.label = second.label;
        first.data = second.data;

        second.label = tempLabel;
        second.data = tempData;

        return child;
    }

    /**
     * Finds pairs of equal-size subtrees, one from a copy of each parent, and swaps one random
     * pair. Both copies are returned, or null when no pair exists.
     */
    private List<ImageTreeNode<ImageBundle>> crossover(final ImageTreeNode<ImageBundle> lhs, final ImageTreeNode<ImageBundle> rhs) {
        ImageTreeNode<ImageBundle> lhsCopy = new ImageTreeNode<ImageBundle>(lhs);
        ImageTreeNode<ImageBundle> rhsCopy = new ImageTreeNode<ImageBundle>(rhs);

        // Build map of size => subtrees from lhs
        Map<Integer, List<ImageTreeNode<ImageBundle>>> map = new HashMap<Integer, List<ImageTreeNode<ImageBundle>>>();
        for(ImageTreeNode<ImageBundle> node : lhsCopy) {
            // Subtrees are indexed by size so that each rhs subtree can be matched in one map
            // lookup.
            int size = node.size();

            // Exclude small trees which are just leaves or have one kid
            if(size <= 3) {
                continue;
            }

            if(map.get(size) == null) {
                map.put(size, new ArrayList<ImageTreeNode<ImageBundle>>());
            }
            map.get(size).add(node);
        }

        List<List<ImageTreeNode<ImageBundle>>> swappableTrees = new ArrayList<List<ImageTreeNode<ImageBundle>>>();
        // Then check the size of subtrees in rhs and find a corresponding node with the same number of children
        for(ImageTreeNode<ImageBundle> node : rhsCopy) {
            int size = node.size();

            // Partners must come from the lhs map, which holds only sizes above 3, so only those
            // sizes can actually pair.
            if(size < 3) {
                continue;
            }

            List<ImageTreeNode<ImageBundle>> possiblePartners = map.get(size);
            if(possiblePartners == null) {
                continue;
            }

            // Every same-size lhs subtree is listed as a partner, so larger matching groups are
            // more likely to be picked.
            for (ImageTreeNode<ImageBundle> otherNode : possiblePartners) {
                List<ImageTreeNode<ImageBundle>> list = new ArrayList<ImageTreeNode<ImageBundle>>(2);
                list.add(node);
                list.add(otherNode);
                swappableTrees.add(list);
            }
        }

        if(swappableTrees.size() < 1) {
            return null;
        }

        // Randomly pick from the swappable trees
        List<ImageTreeNode<ImageBundle>> trees = swappableTrees.get((int) (Math.random() * swappableTrees.size()));
        // swapSubtrees leaves both trees unchanged if either chosen subtree is a root, but both
        // copies are still returned.
        swapSubtrees(trees.get(0), trees.get(1));
        List<ImageTreeNode<ImageBundle>> children = new ArrayList<ImageTreeNode<ImageBundle>>(2);
        children.add(lhsCopy);
        children.add(rhsCopy);
        return children;
    }

    private void swapSubtrees(ImageTreeNode<ImageBundle> lhs, ImageTreeNode<ImageBundle> rhs) {
        // Roots and nodes not found under their recorded parent are left alone, because there is
        // no child slot to relink.
        if(lhs.size() != rhs.size()) {
            return;
        }

        ImageTreeNode<ImageBundle> lhsParent = lhs.parent;
        ImageTreeNode<ImageBundle> rhsParent = rhs.parent;
        if(lhsParent == null || rhsParent == null) {
            return;
        }

        boolean lhsIsLeft;
        if(lhsParent.left == lhs) {
            lhsIsLeft = true;
        } else if (lhsParent.right == lhs) {
            lhsIsLeft = false;
        } else {
            return;
        }

        boolean rhsIsLeft;
        if(rhsParent.left == rhs) {
            rhsIsLeft = true;
        } else if (rhsParent.right == rhs) {
            rhsIsLeft = false;
        } else {
            return;
        }

        // Rename kids
        ImageTreeNode<ImageBundle> lhsChild = (lhsIsLeft) ? lhsParent.left : lhsParent.right;
        // lhsChild is saved before lhsParent's slot is overwritten, so that it can be placed into
        // rhsParent's slot afterwards.
        if (lhsIsLeft) {
            lhsParent.left = (rhsIsLeft) ? rhsParent.left : rhsParent.right;
        } else {
            lhsParent.right = (rhsIsLeft) ? rhsParent.left : rhsParent.right;
        }

        if (rhsIsLeft) {
            rhsParent.left = lhsChild;
        } else {
            rhsParent.right = lhsChild;
        }

        // Swap data and fix it all
        List<ImageBundle> lhsBundles = new ArrayList<ImageBundle>();
        List<ImageBundle> rhsBundles = new ArrayList<ImageBundle>();

        // Parents are detached while the leaves of each subtree are walked, then restored
        // crosswise at the end to match the new positions.
        lhs.parent = null;
        rhs.parent = null;
        // This relinks the shapes and labels, then trades leaf data back, so each tree keeps the
        // bundles it held before. The lists are consumed from the end, which reverses the order:
        // if lhs leaves held A, B and rhs leaves held C, D, rhs leaves become B, A and lhs leaves
        // become D, C.
        for(ImageTreeNode<ImageBundle> node : lhs) {
            if(node.left == null && node.right == null) {
                lhsBundles.add(node.data);
            }
        }

        for(ImageTreeNode<ImageBundle> node : rhs) {
            if(node.right == null && node.left == null) {
                rhsBundles.add(node.data);
                // This relies on both subtrees having the same number of leaves, because removing
                // from an empty list throws.
                node.data = lhsBundles.remove(lhsBundles.size()-1);
            }
        }

        for(ImageTreeNode<ImageBundle> node : lhs) {
            if(node.right == null && node.left == null) {
                node.data = rhsBundles.remove(rhsBundles.size()-1);
            }
        }
        lhs.parent = rhsParent;
        rhs.parent = lhsParent;
    }

    private Bitmap drawImageTree(ImageTreeNode<ImageBundle> node, int offsetPadding, int backgroundColor) {
        int width = (int)node.width + offsetPadding * 2;
        int height = (int)node.height + offsetPadding * 2;
        Bitmap collageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collageBitmap);
        canvas.drawColor(backgroundColor);

        drawImageTree(node, canvas, offsetPadding, offsetPadding, offsetPadding, backgroundColor);
        return collageBitmap;
    }

    /**
     * Draws leaves at their top-left offset. Parameters take y before x.
     */
    private void drawImageTree(ImageTreeNode<ImageBundle> node, Canvas canvas, double offsetY, double offsetX, float padding, int backgroundColor) {
        if(node.left == null && node.right == null) {
            try {
                ImageBundle imageBundle = node.data;
                // The load blocks until the image arrives. Any failure is only logged, and that
                // cell stays undrawn.
                Bitmap bitmap = Picasso.with(KeepApplication.getContext()).load(imageBundle.url).get();
                // Each image is scaled down by the padding, leaving a padding-wide gap on its
                // right and bottom edges. The aspect ratio is not preserved.
                int resizedWidth = (int) (node.width - padding);
                int resizedHeight = (int) (node.height - padding);
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false);
                canvas.drawBitmap(resizedBitmap, (float)offsetX, (float)offsetY, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            double leftOffsetY = offsetY;
            double leftOffsetX = offsetX;
            // The left child starts at the parent's corner. Under H the right child starts below
            // it by the left child's height; under V it starts to its right by the left child's
            // width.
            drawImageTree(node.left, canvas, leftOffsetY, leftOffsetX, padding, backgroundColor);

            double rightOffsetY = 0;
            double rightOffsetX = 0;
            if (node.label.equals("H")) {
                rightOffsetY = leftOffsetY + node.left.height;
                rightOffsetX = leftOffsetX;
            } else if (node.label.equals("V")){
                rightOffsetY = leftOffsetY;
                rightOffsetX = leftOffsetX + node.left.width;
            }
            drawImageTree(node.right, canvas, rightOffsetY, rightOffsetX, padding, backgroundColor);
        }
    }

    private void drawImageBorders(ImageTreeNode<ImageBundle> node, Canvas canvas, double offsetY, double offsetX, float widthBorder, int colorBorder) {
        if (node.parent == null) {
            Paint borderPaint = new Paint();
            borderPaint.setColor(colorBorder);
            borderPaint.setStrokeWidth(widthBorder);

            int borderOffset = (int) Math.ceil(widthBorder / 2.0);
            canvas.drawLine(borderOffset, 0, borderOffset, canvas.getHeight(), borderPaint);
            canvas.drawLine(0, borderOffset, canvas.getWidth(), borderOffset, borderPaint);
            canvas.drawLine(canvas.getWidth(), canvas.getHeight() - borderOffset, borderOffset, canvas.getHeight() - borderOffset, borderPaint);
            canvas.drawLine(canvas.getWidth() - borderOffset, canvas.getHeight(), canvas.getWidth() - borderOffset, borderOffset, borderPaint);
        }

        if (node.left == null || node.right == null) {
            return;
        }

        // Draws just the lines, no image
        drawImageBorders(node.left, canvas, offsetY, offsetX, widthBorder, colorBorder);

        Paint borderPaint = new Paint();
        borderPaint.setColor(colorBorder);
        borderPaint.setStrokeWidth(widthBorder);

        double rightOffsetY = 0;
        double rightOffsetX = 0;
        if (node.label.equals("H")) {
            rightOffsetY = offsetY + node.left.height;
            rightOffsetX = offsetX;

            canvas.drawLine((float)offsetX, (float)rightOffsetY, (float)(offsetX + node.width), (float)rightOffsetY, borderPaint);
        } else if (node.label.equals("V")) {
            rightOffsetY = offsetY;
            rightOffsetX = offsetX + node.left.width;
            canvas.drawLine((float)rightOffsetX, (float)offsetY, (float)rightOffsetX, (float)(offsetY + node.height), borderPaint);
        }

        drawImageBorders(node.right, canvas, rightOffsetY, rightOffsetX, widthBorder, colorBorder);
    }

    /**
     * Draws onto the given bitmap in place and returns that same bitmap.
     */
    private Bitmap drawBranding(Bitmap bitmap, String brandingText) {

        Canvas brandingCanvas = new Canvas(bitmap);
        Typeface typeface = ProximaNovaFactory.getInstance(KeepApplication.getContext()).getProximaNovaTypeface(Typeface.NORMAL);
        Paint textPaint = new Paint();
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(34);
        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);
        textPaint.setColor(KeepApplication.getContext().getResources().getColor(R.color.keep_green));
        Paint brandingPaintBackground = new Paint();
        brandingPaintBackground.setColor(Color.argb(0, 100, 100, 100));
        Rect textBounds = new Rect();
        // The measured bounds are moved so the text sits roughly centred horizontally, above the
        // bottom edge by half the branding height. For a 1000-pixel-tall bitmap, branding height
        // 75 and text 30 pixels tall, the top is 1000 - 30 - 37 = 933.
        textPaint.getTextBounds(brandingText, 0, brandingText.length(), textBounds);
        int h = textBounds.height();
        int w = textBounds.width();
        textBounds.offsetTo(brandingCanvas.getWidth() / 2 - (w- 10) / 2, brandingCanvas.getHeight() - h - (brandingHeight / 2));
        brandingCanvas.drawRect(textBounds, brandingPaintBackground);
        // The text is drawn with its baseline at the bottom of the moved bounds, which is top + h.
        brandingCanvas.drawText(brandingText, textBounds.left, textBounds.top + h, textPaint);

        return bitmap;
    }

    private Bitmap drawImageBorders(ImageTreeNode<ImageBundle> node, Bitmap collageBitmap, int widthBorder, int colorBorder) {
        Bitmap bitmap = Bitmap.createBitmap(collageBitmap.getWidth(), collageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(colorBorder);
        canvas.drawBitmap(collageBitmap, 0, 0, null);

        Paint borderPaint = new Paint();
        borderPaint.setColor(colorBorder);
        borderPaint.setStrokeWidth(widthBorder);

        int borderOffset = (int) Math.ceil(widthBorder / 2.0);
        canvas.drawLine(borderOffset, 0, borderOffset, canvas.getHeight(), borderPaint);
        canvas.drawLine(0, borderOffset, canvas.getWidth(), borderOffset, borderPaint);
        canvas.drawLine(canvas.getWidth(), canvas.getHeight() - borderOffset, borderOffset, canvas.getHeight() - borderOffset, borderPaint);
        canvas.drawLine(canvas.getWidth() - borderOffset, canvas.getHeight(), canvas.getWidth() - borderOffset, borderOffset, borderPaint);

        drawImageBorders(node, canvas, widthBorder, widthBorder, widthBorder, colorBorder);

        return bitmap;
    }
}

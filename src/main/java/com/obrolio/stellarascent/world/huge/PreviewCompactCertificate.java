/*
 * Decides whether a list of cache sinks can all be computed through the compact column layout,
 * returning true only if every sink in the list passes. Each sink must be a distinct CELL node
 * with one child, and the subgraph under that child is walked by Proof in one of three evaluation
 * modes. Sinks are checked in list order and share one Proof, so a sink may read an earlier
 * certified sink but not itself or a later one. Vanilla supplies node kinds, children and
 * two-dimensionality by reflecting over density functions, and any failure inside it makes the
 * answer false.
 */
package com.obrolio.stellarascent.world.huge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/** Checks that every CacheAll sink, in order, reads only inputs the compact column layout can evaluate. */
public final class PreviewCompactCertificate {
  /**
   * Node roles that select which rule visit applies to a node and to its children.
   */
  enum Kind {
    LEAF,
    UNARY,
    ADD,
    SECOND_SCALAR,
    RANGE,
    SCALAR_CHILDREN,
    ONCE,
    CELL,
    INTERPOLATED,
    TWO_D,
    FLAT,
    UNKNOWN
  }

  /**
   * Lets the proof run over any node type, and Proof tracks nodes by identity, not equality.
   */
  interface Graph<N> {
    Kind kind(N node);

    List<N> children(N node);

    boolean twoDimensional(N node);
  }

  /**
   * An empty list is rejected. Reflective failures, other runtime errors and very deep recursion
   * are all caught and turned into false instead of escaping.
   */
  static <N> boolean certify(List<N> sinks, Graph<N> graph) {
    try {
      Proof<N> proof = new Proof<>(graph);
      for (N sink : sinks) {
        // Rejecting a sink that is already in cells catches duplicates, because cells only holds
        // sinks certified earlier in this loop.
        if (sink == null || graph.kind(sink) != Kind.CELL || proof.cells.contains(sink)) return false;
        List<N> children = graph.children(sink);
        if (children.size() != 1 || !proof.visit(children.getFirst(), true, false)) return false;
        // The sink is added only after its subgraph passes, so a reference to itself in its own
        // subgraph fails at the CELL rule.
        proof.cells.add(sink);
      }
      return !sinks.isEmpty();
    } catch (RuntimeException | StackOverflowError impossible) {
      return false;
    }
  }

  /**
   * Holds state across all sinks of one call: ONCE nodes already proven in vertical mode,
   * certified sinks, a per-mode memo of passed nodes, per-mode in-progress sets that detect
   * cycles, and a visit budget.
   */
  private final static class Proof<N> {
    final Graph<N> graph;
    final Set<N> arrays = identities();
    final Set<N> cells = identities();
    @SuppressWarnings("unchecked")
    final Set<N>[] done = new Set[] { identities(), identities(), identities() };
    @SuppressWarnings("unchecked")
    final Set<N>[] visiting = new Set[] { identities(), identities(), identities() };
    int visits;

    Proof(Graph<N> graph) { this.graph = graph; }

    boolean visit(N node, boolean vertical, boolean sampledCell) {
      // The 100,000 budget covers the whole call, not one sink, and memo hits count against it
      // too.
      if (node == null || ++visits > 100_000) return false;
      // Mode 2 takes precedence, so sampled-cell mode ignores the vertical flag and only three
      // memo slots are needed.
      int mode = sampledCell ? 2 : vertical ? 0 : 1;
      if (done[mode].contains(node)) return true;
      // A node that is reached again while still in progress in the same mode is a cycle and
      // fails; reaching it in a different mode is allowed.
      if (!visiting[mode].add(node)) return false;
      boolean ok = false;
      try {
        Kind kind = graph.kind(node);
        List<N> children = graph.children(node);
        ok = switch (kind) {
          case LEAF -> children.isEmpty();
          case UNARY -> one(children, vertical, sampledCell);
          case ADD -> children.size() == 2 && visit(children.get(0), vertical, sampledCell)
              && visit(children.get(1), vertical, sampledCell);
          case SECOND_SCALAR -> children.size() == 2 && visit(children.get(0), vertical, sampledCell)
              && visit(children.get(1), false, sampledCell);
          case RANGE -> children.size() == 3 && visit(children.get(0), vertical, sampledCell)
              && visit(children.get(1), false, sampledCell) && visit(children.get(2), false, sampledCell);
          case SCALAR_CHILDREN -> {
            boolean value = true;
            for (N child : children) value &= visit(child, false, sampledCell);
            yield value;
          }
          case ONCE -> {
            if (sampledCell) yield one(children, false, true);
            // A ONCE node already proven vertically passes even in non-vertical mode, because this
            // check comes before the vertical test.
            if (arrays.contains(node)) yield true;
            if (!vertical) yield false;
            ok = one(children, true, false);
            if (ok) arrays.add(node);
            yield ok;
          }
          // Outside sampled-cell mode a CELL node passes only if it is a sink that was certified
          // earlier.
          case CELL -> sampledCell ? one(children, false, true) : cells.contains(node);
          case INTERPOLATED -> !sampledCell || one(children, false, true);
          case TWO_D -> graph.twoDimensional(node) && one(children, vertical, sampledCell);
          // Unlike TWO_D, the child of a FLAT node is always checked in sampled-cell mode.
          case FLAT -> graph.twoDimensional(node) && one(children, false, true);
          case UNKNOWN -> false;
        };
        // Only successes are memoized, so a failed node is evaluated again if another path reaches
        // it.
        if (ok) done[mode].add(node);
        return ok;
      } finally {
        visiting[mode].remove(node);
      }
    }

    boolean one(List<N> children, boolean vertical, boolean sampledCell) {
      return children.size() == 1 && visit(children.getFirst(), vertical, sampledCell);
    }
  }

  /**
   * Caches children and dimensionality results by identity, so each node's reflection runs at most
   * once per certify call.
   */
  private final static class Vanilla implements Graph<DensityFunction> {
    private static final Set<String> TWO_D_LEAVES = Set.of(
        "Constant", "EndIslandDensityFunction", "ShiftA", "ShiftB", "BlendAlpha", "BlendOffset",
        "BeardifierMarker");
    final IdentityHashMap<DensityFunction, List<DensityFunction>> children = new IdentityHashMap<>();
    final IdentityHashMap<DensityFunction, Boolean> dimensions = new IdentityHashMap<>();
    final Set<DensityFunction> checking = identities();

    static String name(DensityFunction node) { return node.getClass().getName(); }

    /**
     * Returns the nested class name, for example "Clamp" for DensityFunctions$Clamp, or an empty
     * string for any other class. That empty string matches no case in kind, which makes such a
     * node UNKNOWN.
     */
    static String vanilla(DensityFunction node) {
      String name = name(node);
      String prefix = "net.minecraft.world.level.levelgen.DensityFunctions$";
      return name.startsWith(prefix) ? name.substring(prefix.length()) : "";
    }

    @Override public Kind kind(DensityFunction node) {
      String type = name(node);
      // Exact class names are tested first because these nested cache, flat-cache and spline types
      // sit outside DensityFunctions and would otherwise fall to UNKNOWN.
      if (type.equals("net.minecraft.world.level.levelgen.NoiseChunk$CacheOnce")) return Kind.ONCE;
      if (type.equals("net.minecraft.world.level.levelgen.NoiseChunk$CacheAllInCell")) return Kind.CELL;
      if (type.equals("net.minecraft.world.level.levelgen.NoiseChunk$NoiseInterpolator")) return Kind.INTERPOLATED;
      if (type.equals("net.minecraft.world.level.levelgen.NoiseChunk$Cache2D")) return Kind.TWO_D;
      if (node.getClass() == PreviewFlatCache.class) return Kind.FLAT;
      if (node.getClass() == PreviewSpline.class) return Kind.SCALAR_CHILDREN;
      if (type.equals("net.minecraft.world.level.levelgen.NoiseChunk$BlendAlpha")
          || type.equals("net.minecraft.world.level.levelgen.NoiseChunk$BlendOffset")
          || type.equals("net.minecraft.world.level.levelgen.synth.BlendedNoise")) return Kind.LEAF;
      return switch (vanilla(node)) {
        case "Constant", "YClampedGradient", "Noise", "Shift", "ShiftA", "ShiftB",
            "EndIslandDensityFunction", "BlendAlpha", "BlendOffset", "BeardifierMarker" -> Kind.LEAF;
        case "Clamp", "Mapped", "MulOrAdd", "BlendDensity", "HolderHolder", "WeirdScaledSampler" -> Kind.UNARY;
        // Reads the operation enum through its accessor: only ADD keeps both operands in the
        // parent's mode, and every other operation forces the second operand into non-vertical
        // mode.
        case "Ap2" -> ((Enum<?>) access(node, "type")).name().equals("ADD") ? Kind.ADD : Kind.SECOND_SCALAR;
        case "RangeChoice" -> Kind.RANGE;
        case "ShiftedNoise", "Spline" -> Kind.SCALAR_CHILDREN;
        default -> Kind.UNKNOWN;
      };
    }

    @Override public List<DensityFunction> children(DensityFunction node) {
      return children.computeIfAbsent(node, this::readChildren);
    }

    /**
     * Child order matters because visit applies its rules by position, for example the first child
     * of RANGE versus the other two. Record components are read in declaration order, and a class
     * that is not a record throws, so certify returns false.
     */
    private List<DensityFunction> readChildren(DensityFunction node) {
      Kind kind = kind(node);
      if (kind == Kind.UNKNOWN || kind == Kind.LEAF) return List.of();
      if (node.getClass() == PreviewFlatCache.class) return List.of((DensityFunction) field(node, "delegate"));
      if (node.getClass() == PreviewSpline.class) {
        Object input = field(node, "input");
        return List.of((DensityFunction[]) field(input, "coordinates"));
      }
      if (node instanceof DensityFunctions.MarkerOrMarked marker) return List.of(marker.wrapped());
      if (node instanceof DensityFunctions.HolderHolder holder) return List.of(holder.function().value());
      if (node instanceof DensityFunctions.Spline spline) {
        List<DensityFunction> values = new ArrayList<>();
        spline(spline.spline(), values, identities());
        return List.copyOf(values);
      }
      List<DensityFunction> values = new ArrayList<>();
      RecordComponent[] components = node.getClass().getRecordComponents();
      if (components == null) throw new ReflectiveFailure(new IllegalStateException("Unknown density layout"));
      for (RecordComponent component : components) {
        if (DensityFunction.class.isAssignableFrom(component.getType())) {
          values.add((DensityFunction) access(node, component.getName()));
        }
      }
      return List.copyOf(values);
    }

    /**
     * Walks the spline depth first and collects each multipoint's coordinate function, keeping
     * duplicates. For example, a multipoint over A whose values are a constant and a multipoint
     * over B yields [A, B]. The path set catches identity cycles, and an unrecognized spline form
     * throws.
     */
    private static void spline(CubicSpline<?, ?> spline, List<DensityFunction> values, Set<Object> path) {
      if (!path.add(spline)) throw new ReflectiveFailure(new IllegalStateException("Cyclic spline"));
      try {
        if (spline instanceof CubicSpline.Constant<?, ?>) return;
        if (!(spline instanceof CubicSpline.Multipoint<?, ?> multipoint)
            || !(multipoint.coordinate() instanceof DensityFunctions.Spline.Coordinate coordinate)) {
          throw new ReflectiveFailure(new IllegalStateException("Unknown spline coordinate"));
        }
        values.add(coordinate.function().value());
        for (CubicSpline<?, ?> value : multipoint.values()) spline(value, values, path);
      } finally {
        path.remove(spline);
      }
    }

    /**
     * Results are cached by identity. A node reached again while its own check is still running
     * returns false for that inner call and does not store a cached result.
     */
    @Override public boolean twoDimensional(DensityFunction node) {
      Boolean cached = dimensions.get(node);
      if (cached != null) return cached;
      if (!checking.add(node)) return false;
      try {
        Kind kind = kind(node);
        String type = vanilla(node);
        boolean ok;
        if (kind == Kind.UNKNOWN || kind == Kind.INTERPOLATED || type.equals("WeirdScaledSampler")) {
          ok = false;
        } else if (kind == Kind.LEAF) {
          ok = TWO_D_LEAVES.contains(type)
              || name(node).equals("net.minecraft.world.level.levelgen.NoiseChunk$BlendAlpha")
              || name(node).equals("net.minecraft.world.level.levelgen.NoiseChunk$BlendOffset")
              || type.equals("Noise") && Double.doubleToRawLongBits((double) access(node, "yScale")) == 0L;
        } else {
          ok = !type.equals("ShiftedNoise") || Double.doubleToRawLongBits((double) access(node, "yScale")) == 0L;
          for (DensityFunction child : children(node)) ok &= twoDimensional(child);
        }
        dimensions.put(node, ok);
        return ok;
      } finally {
        checking.remove(node);
      }
    }

    /**
     * getDeclaredMethod searches only the node's own class, and any reflective error is wrapped so
     * that certify's catch turns it into false.
     */
    private static Object access(Object node, String name) {
      try {
        Method method = node.getClass().getDeclaredMethod(name);
        if (!method.trySetAccessible()) throw new IllegalAccessException(name);
        return method.invoke(node);
      } catch (ReflectiveOperationException problem) {
        throw new ReflectiveFailure(problem);
      }
    }

    private static Object field(Object node, String name) {
      try {
        Field field = node.getClass().getDeclaredField(name);
        if (!field.trySetAccessible()) throw new IllegalAccessException(name);
        return field.get(node);
      } catch (ReflectiveOperationException problem) {
        throw new ReflectiveFailure(problem);
      }
    }
  }

  private static final class ReflectiveFailure extends RuntimeException {
    ReflectiveFailure(Throwable cause) { super(cause); }
  }
  /**
   * Identity-based, so two distinct nodes that compare equal are still tracked separately.
   */
  private static <T> Set<T> identities() { return Collections.newSetFromMap(new IdentityHashMap<>()); }

  /**
   * A new Vanilla is made for every call, so cached children and dimension results never carry
   * over between calls.
   */
  public static boolean certify(List<? extends DensityFunction> caches) {
    return certify(new ArrayList<>(caches), new Vanilla());
  }

  private PreviewCompactCertificate() { }
}

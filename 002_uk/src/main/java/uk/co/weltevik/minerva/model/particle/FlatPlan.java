package uk.co.weltevik.minerva.model.particle;

/**
 * An allocation-free straight-line plan for a flat arithmetic
 * expression, as an alternative to walking the JEP {@code Node} tree on
 * every evaluation. The tree (constants, bound variables and the
 * operators add / subtract / multiply / divide / negate / exp / abs)
 * reduces to a post-order instruction list evaluated against an array
 * of variable values and a reusable stack.
 *
 * <p>Compilation runs once, catches anything it cannot represent (any
 * operator outside the small supported set), and returns {@code null},
 * in which case the caller falls back to the {@code Node} tree.
 *
 * <p>A compiled plan holds no reference to the originating tree and is
 * not safe for concurrent evaluation; give each worker its own
 * {@linkplain #copy() copy}.
 */
final class FlatPlan {

    private static final byte CONST = 0, VAR = 1, ADD = 2, SUB = 3,
            MUL = 4, DIV = 5, NEG = 6, EXP = 7, ABS = 8;

    private final byte[] ops;
    private final double[] consts;
    private final int[] varIdx;
    private final double[] stack;
    private final int depth;

    private FlatPlan(byte[] ops, double[] consts, int[] varIdx, int depth) {
        this.ops = ops;
        this.consts = consts;
        this.varIdx = varIdx;
        this.depth = depth;
        // The stack is sized to the deepest operand depth seen while compiling; a constant-only
        // plan still gets one slot so st[0] exists.
        this.stack = new double[Math.max(1, depth)];
    }

    /** A fresh instance over shared immutable tables but with its own
     *  evaluation stack, safe to evaluate concurrently with the
     *  original. */
    FlatPlan copy() {
        // Only the stack is per-instance; the op, constant and index tables are never written
        // after compile, so sharing them is fine.
        return new FlatPlan(ops, consts, varIdx, depth);
    }

    /**
     * Compile {@code tree} against the candidate variables ({@code vars}
     * index space matches {@link #eval}'s {@code values} array).
     * Returns {@code null} when the expression cannot be represented,
     * for example a function other than the supported set, an unbound
     * variable or a non-numeric constant.
     */
    static FlatPlan compile(com.singularsys.jep.parser.Node tree,
                            com.singularsys.jep.Variable[] vars) {
        try {
            Builder b = new Builder(vars);
            if (!b.emit(tree)) {
                return null;
            }
            // A well-formed expression leaves exactly one value on the operand stack; anything
            // else would make eval read a stale or wrong st[0].
            if (b.sp != 1) {
                return null;
            }
            // The builder arrays are oversized growth buffers; trimming them to n, nc and nv keeps
            // eval's loop bound equal to the instruction count.
            byte[] ops = new byte[b.n];
            System.arraycopy(b.ops, 0, ops, 0, b.n);
            double[] consts = new double[b.nc];
            System.arraycopy(b.consts, 0, consts, 0, b.nc);
            int[] varIdx = new int[b.nv];
            System.arraycopy(b.varIdx, 0, varIdx, 0, b.nv);
            return new FlatPlan(ops, consts, varIdx, b.maxSp);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Evaluate against the current variable values. */
    double eval(double[] values) {
        final double[] st = stack;
        int sp = 0;
        int ci = 0;
        int vi = 0;
        final byte[] o = ops;
        // CONST and VAR consume the consts and varIdx tables strictly in order, so ci and vi track
        // the same post-order the builder used when filling them.
        for (int i = 0; i < o.length; i++) {
            switch (o[i]) {
                case CONST:
                    st[sp++] = consts[ci++];
                    break;
                case VAR:
                    st[sp++] = values[varIdx[vi++]];
                    break;
                case ADD:
                    // Binary ops pop the right operand and fold it into the left in place; for SUB
                    // and DIV the order matters, for example 7 - 2 leaves st = {5}.
                    sp--;
                    st[sp - 1] += st[sp];
                    break;
                case SUB:
                    sp--;
                    st[sp - 1] -= st[sp];
                    break;
                case MUL:
                    sp--;
                    st[sp - 1] *= st[sp];
                    break;
                case DIV:
                    sp--;
                    st[sp - 1] /= st[sp];
                    break;
                case NEG:
                    // Unary ops rewrite the top of the stack without changing its depth.
                    st[sp - 1] = -st[sp - 1];
                    break;
                case EXP:
                    st[sp - 1] = Math.exp(st[sp - 1]);
                    break;
                case ABS:
                    st[sp - 1] = Math.abs(st[sp - 1]);
                    break;
                default:
                    // Only reachable if the op table holds a code the builder never emits.
                    return Double.NaN;
            }
        }
        return st[0];
    }

    /** Post-order emitter with an operand stack depth tracker. */
    private static final class Builder {
        final com.singularsys.jep.Variable[] vars;
        byte[] ops = new byte[32];
        double[] consts = new double[8];
        int[] varIdx = new int[8];
        int n;
        int nc;
        int nv;
        int sp;
        int maxSp;

        Builder(com.singularsys.jep.Variable[] vars) {
            this.vars = vars;
        }

        /**
         * Doubling growth; the starting capacity of 32 means n is never zero here.
         */
        private void op(byte code) {
            if (n == ops.length) {
                ops = java.util.Arrays.copyOf(ops, n * 2);
            }
            ops[n++] = code;
        }

        private void push() {
            sp++;
            if (sp > maxSp) {
                maxSp = sp;
            }
        }

        /**
         * Emits in post-order and mirrors eval's stack effect in sp so maxSp is the exact stack
         * size eval needs.
         */
        boolean emit(com.singularsys.jep.parser.Node node) {
            if (node instanceof com.singularsys.jep.parser.ASTConstant) {
                Object v = ((com.singularsys.jep.parser.ASTConstant) node)
                        .getValue();
                // Complex values extend Number but have no single double value, so they are
                // rejected.
                if (!(v instanceof Number)
                        || v instanceof com.singularsys.jep.standard.Complex) {
                    return false;
                }
                if (nc == consts.length) {
                    consts = java.util.Arrays.copyOf(consts, nc * 2);
                }
                consts[nc++] = ((Number) v).doubleValue();
                op(CONST);
                push();
                return true;
            }
            if (node instanceof com.singularsys.jep.parser.ASTVarNode) {
                com.singularsys.jep.Variable v =
                        ((com.singularsys.jep.parser.ASTVarNode) node)
                                .getVar();
                int at = -1;
                for (int i = 0; i < vars.length; i++) {
                    // Match by identity: the slot index is the position in vars, which is also the
                    // index into eval's values array.
                    if (vars[i] == v) {
                        at = i;
                        break;
                    }
                }
                if (at < 0) {
                    return false;        // unbound variable
                }
                if (nv == varIdx.length) {
                    varIdx = java.util.Arrays.copyOf(varIdx, nv * 2);
                }
                varIdx[nv++] = at;
                op(VAR);
                push();
                return true;
            }
            if (node instanceof com.singularsys.jep.parser.ASTFunNode) {
                Object f =
                        ((com.singularsys.jep.parser.ASTFunNode) node)
                                .getPFMC();
                int k = node.jjtGetNumChildren();
                byte code;
                // For n-ary add and multiply a combine op follows every child after the first, so
                // a + b + c becomes a b ADD c ADD with depth at most 2.
                int arity;      // >0 exact, -1 n-ary, commutative fold
                if (f instanceof com.singularsys.jep.functions.Add) {
                    code = ADD; arity = -1;
                } else if (f instanceof com.singularsys.jep.functions
                        .Multiply) {
                    code = MUL; arity = -1;
                } else if (f instanceof com.singularsys.jep.functions
                        .Subtract) {
                    code = SUB; arity = 2;
                } else if (f instanceof com.singularsys.jep.functions
                        .Divide) {
                    code = DIV; arity = 2;
                } else if (f instanceof com.singularsys.jep.functions
                        .UMinus) {
                    code = NEG; arity = 1;
                } else if (f instanceof com.singularsys.jep.functions.Exp) {
                    code = EXP; arity = 1;
                } else if (f instanceof com.singularsys.jep.functions.Abs) {
                    code = ABS; arity = 1;
                } else {
                    return false;
                }
                if (arity > 0 && k != arity) {
                    return false;
                }
                // A one-child add or multiply would leave the combine op with nothing to pair
                // with, so it is rejected.
                if (arity < 0 && k < 2) {
                    return false;
                }
                for (int i = 0; i < k; i++) {
                    if (!emit(node.jjtGetChild(i))) {
                        return false;
                    }
                    if (arity < 0 && i > 0) {
                        op(code);
                        sp--;     // binary combine step
                    }
                }
                // Subtract and divide take exactly two children, and their single op is emitted
                // after both, giving left-before-right order.
                if (arity == 2) {
                    op(code);
                    sp--;
                }
                // Unary ops leave the depth unchanged, so sp is not adjusted.
                if (arity == 1) {
                    op(code);
                }
                return true;
            }
            // A root ASTStart node with a single expression child is
            // looked through; anything else (multi-child roots etc.)
            // yields false so the caller falls back to the tree walker.
            if (node.jjtGetNumChildren() == 1
                    && node.getClass().getSimpleName().equals("ASTStart")) {
                // A root wrapper is matched by simple class name and only looked through when it
                // has exactly one child.
                node = node.jjtGetChild(0);
                return emit(node);
            }
            // Any other node type: not a flat evaluable expression.
            return false;
        }
    }
}

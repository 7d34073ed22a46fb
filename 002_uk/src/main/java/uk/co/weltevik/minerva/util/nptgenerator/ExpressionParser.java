/*
 * Extends the Jep expression parser with a large table of named functions and with a size-bounded
 * cache of parsed expressions that every instance shares, while each thread gets its own parser
 * through a ThreadLocal. Before parsing, callers declare identifiers by adding data-set points,
 * model variables or state-name strings as Jep variables, and afterwards they remove them through
 * the matching remove methods. The static parseFunctionFromString path rewrites Sensitivity and
 * Specificity aliases and rejects numbers with two decimal points. It then builds a fresh parser
 * whose function names mostly parse as plain argument lists, and turns the top-level call into an
 * ExtendedNodeFunction holding a display name and the text of each argument. Further helpers walk
 * a parsed tree to collect token names or to print it with values in place of leaves.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import com.singularsys.jep.Jep;
import com.singularsys.jep.JepException;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.PrintVisitor;
import com.singularsys.jep.functions.List;
import com.singularsys.jep.parser.Node;
import com.singularsys.jep.walkers.SerializableExpression;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.StringDataPoint;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Adstock;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Annuity;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.AnnuityDue;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Atkinson;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Availability;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.AvailabilityExpT;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BLife;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Bass;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BassPeakTime;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BassRate;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BinomialCall;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BinomialCallAmerican;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BinomialPut;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BinomialPutAmerican;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Black76Call;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Black76Put;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BondPrice;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BsCall;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BsCallDelta;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BsCallDiv;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BsCallRho;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BsCallTheta;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BsGamma;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BsPut;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BsPutDelta;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BsPutDiv;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BsPutRho;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BsPutTheta;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.BsVega;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Cara;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Ces;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Clv;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ClvFinite;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.CobbDouglas;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Complement;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Compound;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Convexity;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Cp;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Cpk;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Cpl;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Cpm;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Cpu;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Crra;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Csp;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Db;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.DbAmplitude;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.DecisionUniform;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.DiagnosticTests;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.DiscountContinuous;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.DiscountFactor;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Dpmo;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Dv01;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.EffectiveRate;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Elasticity;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ExpSaturation;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Expit;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ExponentialGrowth;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.FisherRealRate;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ForwardPrice;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.FutureValue;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.FvAnnuity;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.FvAnnuityDue;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.GAnnuity;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.GPerpetuity;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Gini;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Gompertz;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.HazardWeibull;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.HillSaturation;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.HyperbolicDiscount;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ImpliedVolCall;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ImpliedVolPut;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Indicator;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.IntCont;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Internal_IntContDiscretePoint;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Irr;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Layer;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.LogicGate;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.LogisticGrowth;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Logit;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MFromN;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MacaulayDuration;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Max;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Min;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Mirr;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MixMinMax;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ModifiedDuration;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Mtbf;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MttfWeibull;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyAnd;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyOr;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NominalRate;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NormalCdf;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NormalQuantile;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Npv;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Pand;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Perpetuity;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.PfdOr;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Pmt;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.PpmDefective;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.PresentValue;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ProbWeight;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Product;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ProspectValue;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.RealValue;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ReliabilityExp;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ReliabilityWeibull;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Retention;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Richards;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.SigmaLevel;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.SoftmaxShare;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.StopLoss;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Theil;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Unavailability;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Val;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.VonBertalanffy;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Voting;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMax;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMean;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMin;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Wsp;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.XOr;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Xirr;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.YieldNormal;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Ytm;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ZBench;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.ZScore;

/**
 * An expression parser which builds upon the Jep mathematical expression
 * parser.
 */
public class ExpressionParser extends Jep {

	/**
	 * Thread-safe parser cache: one ConcurrentHashMap of parsed expressions per cache_id.
	 */
	private static final ConcurrentHashMap<String, ConcurrentHashMap<String, SerializableExpression>> cache = new ConcurrentHashMap<>();
	/**
	 * Upper bound on entries in one cache map. parse empties the whole map once it holds this
	 * many, so with 10000 entries the next new expression leaves a map of one entry.
	 */
	final static int MAX_CACHED = 10000;
	/**
	 * Each thread lazily builds its own parser the first time it calls getInstance, so the
	 * per-instance variable and function tables are not shared between threads, while the static
	 * cache above is.
	 */
	private static final ThreadLocal<ExpressionParser> threadLocalInstance = ThreadLocal.withInitial(ExpressionParser::new);

	/**
	 * Returns the calling thread's parser. Variables added through it stay until they are removed
	 * or until getNewInstance replaces the instance.
	 */
	public static ExpressionParser getInstance() {
		return threadLocalInstance.get();
	}

	/**
	 * Forcibly constructs a new parser instance, replacing any parser instance previously obtained by this thread.
	 * @return A new parser with no variables or extra constants set.
	 */
	public static ExpressionParser getNewInstance() {
		ExpressionParser ep = new ExpressionParser();
		// Storing the new parser makes later getInstance calls on this thread return it, and the
		// previous instance is no longer returned.
		threadLocalInstance.set(ep);
		return ep;
	}

	/**
	 * Don't call explicitly, use {@link #getNewInstance()} or {@link #getInstance()}.
	 */
	public ExpressionParser() {
		// Use a dummy variable factory which doesn't notify us when variables change.
		setComponent(new NonNotifyingVariableFactory());

		// Creates the shared expression map the first time any parser is built. parse reads this
		// map without a null check, so it must exist before parse runs.
		String cache_id = getUniqueCacheID();
		if (!cache.containsKey(cache_id))
		{
			cache.put(cache_id, new ConcurrentHashMap<>());
		}

		// Identifiers not declared as variables or constants make parsing fail, so callers must
		// add data-set, variable or state-name identifiers first. parseFunctionFromString turns
		// this on when it has no list of allowed tokens.
		setAllowUndeclared(false);
        // Each addFunction binds a name to the implementation used at evaluation. A later
        // registration of the same name in this table replaces the earlier one.
        this.addFunction("min", new Min());
        this.addFunction("max", new Max());
        this.addFunction("pand", new Pand());
        this.addFunction("orgate", new Min());
        this.addFunction("andgate", new Max());
        this.addFunction("csp", new Csp());
        this.addFunction("wsp", new Wsp());
        this.addFunction("pfd_or", new PfdOr());
        this.addFunction("pfd_and", new Product());
        this.addFunction("complement", new Complement());
        this.addFunction("voting", new Voting());
        this.addFunction("xor", new XOr());
        // Logic gates.
        this.addFunction("and", new LogicGate(LogicGate.Op.AND));
        this.addFunction("or", new LogicGate(LogicGate.Op.OR));
        this.addFunction("not", new LogicGate(LogicGate.Op.NOT));
        this.addFunction("nand", new LogicGate(LogicGate.Op.NAND));
        this.addFunction("nor", new LogicGate(LogicGate.Op.NOR));
        this.addFunction("xnor", new LogicGate(LogicGate.Op.XNOR));
        this.addFunction("noisyor", new NoisyOr());
        this.addFunction("noisyand", new NoisyAnd());
        this.addFunction("val", new Val());
        this.addFunction("Indicator", new Indicator());
        this.addFunction("mfromn", new MFromN());
        this.addFunction("wmin", new WMin());
        this.addFunction("wmax", new WMax());
        this.addFunction("wmean", new WMean());
        this.addFunction("mixminmax", new MixMinMax());
        this.addFunction("intcont", new IntCont());
        this.addFunction("internal_int_contDiscretePoint", new Internal_IntContDiscretePoint());
        this.addFunction("DecisionUniform", new DecisionUniform());
        // These parent-aggregate names bind to Jep's List function, which takes any number of
        // arguments, so calls such as sumParents(a, b, c) parse. No dedicated implementation is
        // bound to them here.
        for (final String parentForm : new String[] { "sumParents",
            "avgParents", "minParents", "maxParents", "productParents",
            "compoundParents" }) {
            this.addFunction(parentForm, new List());
        }
        this.addFunction("product", new Product());
        this.addFunction("compound", new Compound());
        // NormalCdf and NormalQuantile supply their own registered names through getOperatorName
        // instead of a literal.
        this.addFunction(NormalCdf.getOperatorName(), new NormalCdf());
        this.addFunction(NormalQuantile.getOperatorName(), new NormalQuantile());

		// Business finance: time value of money, annuities, bonds, capital budgeting.
        this.addFunction("PV", new PresentValue());
        this.addFunction("FV", new FutureValue());
        this.addFunction("discountFactor", new DiscountFactor());
        this.addFunction("annuity", new Annuity());
        this.addFunction("annuityDue", new AnnuityDue());
        this.addFunction("pmt", new Pmt());
        this.addFunction("perpetuity", new Perpetuity());
        this.addFunction("npv", new Npv());
        this.addFunction("IRR", new Irr());
        this.addFunction("XIRR", new Xirr());
        this.addFunction("gPerpetuity", new GPerpetuity());
        this.addFunction("gAnnuity", new GAnnuity());
        this.addFunction("fvAnnuity", new FvAnnuity());
        this.addFunction("fvAnnuityDue", new FvAnnuityDue());
        this.addFunction("MIRR", new Mirr());
        this.addFunction("bondPrice", new BondPrice());
        // Fixed-income: duration, convexity, DV01 (dv01 / pv01 alias / bpv alias), YTM.
        this.addFunction("macaulayDuration", new MacaulayDuration());
        this.addFunction("modifiedDuration", new ModifiedDuration());
        this.addFunction("convexity", new Convexity());
        // dv01, pv01 and bpv each get a separate Dv01 instance, so all three names evaluate the
        // same way.
        this.addFunction("dv01", new Dv01());
        this.addFunction("pv01", new Dv01());
        this.addFunction("bpv", new Dv01());
        this.addFunction("YTM", new Ytm());
        this.addFunction("layer", new Layer());
        this.addFunction("retention", new Retention());
        this.addFunction("stopLoss", new StopLoss());
        // Rate transforms & continuous discounting.
        this.addFunction("effectiveRate", new EffectiveRate());
        this.addFunction("nominalRate", new NominalRate());
        this.addFunction("discountContinuous", new DiscountContinuous());
        // Black-Scholes-Merton (call/put, Greeks).
        this.addFunction("bsCall", new BsCall());
        this.addFunction("bsPut", new BsPut());
        this.addFunction("bsCallDelta", new BsCallDelta());
        this.addFunction("bsPutDelta", new BsPutDelta());
        this.addFunction("bsGamma", new BsGamma());
        this.addFunction("bsVega", new BsVega());
        this.addFunction("bsCallTheta", new BsCallTheta());
        this.addFunction("bsPutTheta", new BsPutTheta());
        this.addFunction("bsCallRho", new BsCallRho());
        this.addFunction("bsPutRho", new BsPutRho());
        // Binomial tree option pricing, European and American.
        this.addFunction("binomialCall", new BinomialCall());
        this.addFunction("binomialPut", new BinomialPut());
        this.addFunction("binomialCallAmerican", new BinomialCallAmerican());
        this.addFunction("binomialPutAmerican", new BinomialPutAmerican());
        // Black-76 (options on futures / forwards).
        this.addFunction("black76Call", new Black76Call());
        this.addFunction("black76Put", new Black76Put());
        // Derived pricing/vol helpers.
        this.addFunction("forwardPrice", new ForwardPrice());
        this.addFunction("impliedVolCall", new ImpliedVolCall());
        this.addFunction("impliedVolPut", new ImpliedVolPut());
        // Continuous-dividend variants.
        this.addFunction("bsCallDiv", new BsCallDiv());
        this.addFunction("bsPutDiv", new BsPutDiv());
        // Common modelling transforms.
        this.addFunction("logit", new Logit());
        this.addFunction("expit", new Expit());
        this.addFunction("zScore", new ZScore());
        // Six Sigma / process capability.
        this.addFunction("cp", new Cp());
        this.addFunction("cpk", new Cpk());
        this.addFunction("pp", new Cp());            // pp/ppk are aliases of cp/cpk
        this.addFunction("ppk", new Cpk());
        this.addFunction("cpu", new Cpu());
        this.addFunction("cpl", new Cpl());
        this.addFunction("cpm", new Cpm());
        this.addFunction("yieldNormal", new YieldNormal());
        this.addFunction("ppmDefective", new PpmDefective());
        this.addFunction("dpmo", new Dpmo());
        this.addFunction("zBench", new ZBench());
        this.addFunction("sigmaLevel", new SigmaLevel());
        // Reliability / survival.
        this.addFunction("availability", new Availability());
        this.addFunction("unavailability", new Unavailability());
        this.addFunction("availabilityExpT", new AvailabilityExpT());
        this.addFunction("mttf", new Mtbf());            // mttf is an alias of mtbf
        this.addFunction("mtbf", new Mtbf());
        this.addFunction("reliabilityExp", new ReliabilityExp());
        this.addFunction("reliabilityWeibull", new ReliabilityWeibull());
        this.addFunction("hazardWeibull", new HazardWeibull());
        this.addFunction("mttfWeibull", new MttfWeibull());
        this.addFunction("bLife", new BLife());
        this.addFunction("db", new Db());
        this.addFunction("dbAmplitude", new DbAmplitude());
        // Growth & diffusion curves.
        this.addFunction("logisticGrowth", new LogisticGrowth());
        this.addFunction("gompertz", new Gompertz());
        this.addFunction("exponentialGrowth", new ExponentialGrowth());
        this.addFunction("richards", new Richards());
        this.addFunction("vonBertalanffy", new VonBertalanffy());
        this.addFunction("bass", new Bass());
        this.addFunction("bassRate", new BassRate());
        this.addFunction("bassPeakTime", new BassPeakTime());
        // Market-mix saturation, adstock carryover, elasticity, and CLV.
        this.addFunction("hillSaturation", new HillSaturation());
        this.addFunction("expSaturation", new ExpSaturation());
        this.addFunction("adstock", new Adstock());
        this.addFunction("elasticity", new Elasticity());
        this.addFunction("clv", new Clv());
        this.addFunction("clvFinite", new ClvFinite());
        this.addFunction("softmaxShare", new SoftmaxShare());
        // Diagnostic tests.
        for (final String dx : DiagnosticTests.NAMES) {
            this.addFunction(dx, DiagnosticTests.of(dx));
        }
        // Microeconomics / applied micro.
        this.addFunction("cobbDouglas", new CobbDouglas());
        this.addFunction("ces", new Ces());
        this.addFunction("crra", new Crra());
        this.addFunction("cara", new Cara());
        this.addFunction("hyperbolicDiscount", new HyperbolicDiscount());
        this.addFunction("prospectValue", new ProspectValue());
        this.addFunction("probWeight", new ProbWeight());
        // Inequality / welfare.
        this.addFunction("gini", new Gini());
        this.addFunction("theil", new Theil());
        this.addFunction("atkinson", new Atkinson());
        // Macro-finance primitives.
        this.addFunction("fisherRealRate", new FisherRealRate());
        this.addFunction("realValue", new RealValue());

		// The names from pstate to condValueAtRisk bind to List, so they parse as calls with any
		// argument list and have no computation of their own in this table.
		this.addFunction("pstate", new List());
		this.addFunction("pTrue", new List());
		this.addFunction("pFalse", new List());
		this.addFunction("pgt", new List());
		this.addFunction("plt", new List());
		this.addFunction("pbetween", new List());
		this.addFunction("nps", new List());
		this.addFunction("mean", new List());
		this.addFunction("median", new List());
		this.addFunction("mode", new List());
		this.addFunction("sd", new List());
		this.addFunction("variance", new List());
		this.addFunction("percentile", new List());
		this.addFunction("valueAtRisk", new List());
		this.addFunction("condValueAtRisk", new List());
    }

	/**
	 * The cache ID used by this parser.
	 * @return The current cache ID.
	 */
	private final String getUniqueCacheID() {
		// The id is constant, so every instance on every thread reads and writes the same map in
		// the static cache.
		return "unique_id";
	}

	/**
	 * Registers model-line function names as List so they parse as calls with any arguments.
	 * parseFunctionFromString calls this on its fresh parser both before and after clearing the
	 * function table, so these names are present after the clear.
	 */
	public void addArithmeticComparativeFunctions() {
		// "Arithmetic" and "Comparative" built-ins.
		this.addFunction("Arithmetic", new List());
		this.addFunction("Comparative", new List());
		// Categorical line functions.
		this.addFunction(MultinomialLogit.displayName, new List());
		this.addFunction("Probit", new List());
		// nFold line function, under both spellings.
		this.addFunction("nFold", new List());
		this.addFunction("NFold", new List());
		this.addFunction("CompoundSum", new List());
		this.addFunction("pointAvailability", new List());
        this.addFunction("TimeSeries", new List());
        this.addFunction("SeriesForecast", new List());
        this.addFunction("SeriesState", new List());
        this.addFunction("SeriesChangeTime", new List());
        this.addFunction("ARForecast", new List());
		// Multivariate line functions.
		this.addFunction("MultivariateNormal", new List());
		this.addFunction("MvnMean", new List());
		this.addFunction("MvnSd", new List());
		this.addFunction("MvnCorrelation", new List());
		this.addFunction("MvnPredict", new List());
		for (final String fName : new String[] {
				"FactorModel",
				"NormalMixture",
				"MultiResponse",
				"MultiResponseValue" }) {
			this.addFunction(fName, new List());
		}
		this.addFunction("Regression", new List());
        this.addFunction("RegressionCoefficient", new List());

        // pstate through condValueAtRisk are registered again here, so they exist on a parser
        // whose function table was cleared after construction.
        this.addFunction("pstate", new List());
        this.addFunction("pTrue", new List());
        this.addFunction("pFalse", new List());
        this.addFunction("pgt", new List());
        this.addFunction("plt", new List());
        this.addFunction("pbetween", new List());
        this.addFunction("nps", new List());
        this.addFunction("mean", new List());
        this.addFunction("median", new List());
        this.addFunction("mode", new List());
        this.addFunction("sd", new List());
        this.addFunction("variance", new List());
        this.addFunction("percentile", new List());
        this.addFunction("valueAtRisk", new List());
        this.addFunction("condValueAtRisk", new List());
	}

	/**
	 * Registers each distribution name in parsed_functions as a List call, with any spaces removed
	 * from the name first, so a call such as Normal(mu, sd) parses. It has to run after any clear
	 * of the function table.
	 */
	public void addDistributionFunctions() {
		for (final String f : parsed_functions) {
			this.addFunction(f.replace(" ", ""), new List());
		}
	}

	@Override
	public Node parse(final String str) throws ParseException {
		final String cache_id = getUniqueCacheID();
		final ConcurrentHashMap<String, SerializableExpression> epc = cache
				.get(cache_id);
		// On a cache miss, Jep parses the text and a serializable copy is stored under the exact
		// expression string. On a hit, Jep's parser is skipped and the tree is rebuilt from the
		// stored copy below.
		if (!epc.containsKey(str)) {
			// When the map reaches MAX_CACHED entries it is emptied entirely rather than trimmed.
			if (epc.size() >= MAX_CACHED) {
				epc.clear(); // cache full: start again
			}
			try {
				// A failed parse is swallowed here and nothing is stored, so control falls through
				// to the block below with no cache entry for this text.
				final Node parsedExpression = super.parse(str);
				epc.put(str, new SerializableExpression(parsedExpression));

				return parsedExpression;
			} catch (final JepException e) {
				// Reported by the fallback below.
			}
		}
		try {
			// toNode rebuilds the tree against this parser's own function and variable tables, so
			// a tree first cached by another instance binds to this one. The rebuilt root is also
			// kept in lastRootNode.
			lastRootNode = epc.get(str).toNode(this);
			return lastRootNode;
		} catch (final NullPointerException | JepException npe) {
			super.parse(str);   // rethrow Jep's own parse error, if any
			throw new ParseException("Problem with expression or in binary factorization: " + str, npe);
		}
	}

	/**
	 * Distribution names that addDistributionFunctions registers as List calls, with spaces
	 * stripped from each name first.
	 */
	public final static String[] parsed_functions = new String[] { "Beta",
			"BetaPert", "Binomial", "ChiSquared", "Exponential",
			"ExtremeValue", "Gamma", "Geometric", "Hypergeometric", "LogNormal",
			"Logistic", "NegativeBinomial", "Normal", "Poisson", "Student",
			"TNormal", "Triangle", "Uniform", "Weibull", "Cauchy", "Pareto",
            "Laplace", "GEV", "GeneralisedPareto" };

	/**
	 * Collects the short descriptions of the node's states and of every parent's states into one
	 * sorted list without repeats. A node that is neither LabelledEN nor RankedEN gets an empty
	 * list. Example: node states Low and High, with a parent holding High and Medium, give [High,
	 * Low, Medium].
	 */
	public static java.util.List<String> buildNodeAndParentStatesList(final ExtendedBN ebn, final ExtendedNode node) throws ParseException {
        if (!(node instanceof LabelledEN) && !(node instanceof RankedEN)) {
            return new ArrayList<>();
        }

        // We use a set because otherwise there can be duplicates if parent states are named identically to node states.

        final Set<String> allowed_state_tokens = new TreeSet<>();

        node.getExtendedStates().stream().forEach(s -> allowed_state_tokens.add(((ExtendedState) s).getName().getShortDescription()));
        try {
            // A failure to read the parent nodes becomes a ParseException, so callers see one
            // exception type from this method.
            ebn.getParentNodes(node).stream().forEach(parent -> ((ExtendedNode)parent).getExtendedStates().stream().forEach(s -> allowed_state_tokens.add(((ExtendedState) s).getName().getShortDescription())));
        } catch (ExtendedBNException e) {
            throw new ParseException("Can't build list of state tokens", e);
        }

        return new ArrayList<>(allowed_state_tokens);
    }

	/**
	 * Adds the variables in the supplied DataSet as variables that formula may
	 * be expected to use.
	 * 
	 * @param dataSet
	 *            A DataSet.
	 * @throws JepException
	 *             If any of the DataPoint names or values prevent them from
	 *             being added as variables.
	 */
	public void addDataSetVars(final DataSet dataSet) throws JepException {
		final java.util.List variables = dataSet.getDataPoints();
		for (int i = 0; i < variables.size(); i++) {
			// getDataPoints returns a raw list, so each element is cast. An element that is not a
			// DataPoint throws ClassCastException and stops the loop, leaving the earlier points
			// already added.
			final DataPoint variable = (DataPoint) variables.get(i);
			final String variableName = variable.getLabel();
			// A point that is both a StringDataPoint and a StringAliasDataPoint is added with
			// getExtendedString. Other string points use getStringValue, and every non-string
			// point uses getValue.
			if (variable instanceof StringDataPoint) {
				if (variable instanceof StringAliasDataPoint) {
					final StringAliasDataPoint stringAliasVariable = (StringAliasDataPoint) variable;
					this.addVariable(variableName, stringAliasVariable.getExtendedString());
				} else {
					final StringDataPoint stringVariable = (StringDataPoint) variable;
					this.addVariable(variableName, stringVariable.getStringValue());
				}
			} else {
				this.addVariable(variableName, variable.getValue());
			}
		}
	}

	/**
	 * Removes any variables defined by a DataSet.
	 * 
	 * @param dataSet
	 *            The DataSet.
	 */
	public void removeDataSetVars(final DataSet dataSet) {
		final java.util.List variables = dataSet.getDataPoints();
		for (int i = 0; i < variables.size(); i++) {
			final DataPoint variable = (DataPoint) variables.get(i);
			final String variableName = variable.getLabel();
			// Removal is by label only, so a variable of the same name that came from another
			// source is removed as well.
			this.getVariableTable().remove(variableName);
		}
	}

	/**
	 * Adds Variables as variables that formula may be expected to use.
	 * 
	 * @param variables
	 *            A list of Variable objects.
	 * @throws JepException
	 *             If any of the supplied Variable objects prevent them from
	 *             being added as variables.
	 */
	public void addVariableVars(final java.util.List variables)
			throws JepException {
		for (int i = 0; i < variables.size(); i++) {
			// Raw list: every element must be a Variable, or the cast throws and leaves the
			// earlier variables already added.
			final Variable variable = (Variable) variables.get(i);
			final String variableName = variable.getName();
			// Uses the current value when one has been set and the default otherwise, so every
			// listed variable is declared with a number before parsing.
			final double variableValue = variable.isValueSet() ? variable
					.getValue() : variable.getDefaultValue();
			this.addVariable(variableName, variableValue);
		}
	}

	/**
	 * Removes any variables defined by a list of Variable objects.
	 * 
	 * @param variables
	 *            A list of Variable objects.
	 */
	public void removeVariableVars(final java.util.List variables) {
		for (int i = 0; i < variables.size(); i++) {
			final Variable variable = (Variable) variables.get(i);
			final String variableName = variable.getName();
			this.getVariableTable().remove(variableName);
		}
	}

	/**
	 * Adds Strings (representing state names such as "incredibly high") as
	 * variables that formula may be expected to use.
	 * 
	 * @param variables
	 *            A list of Strings.
	 * @throws JepException
	 *             If any of the supplied Strings prevent them from being added
	 *             as variables.
	 */
	public void addStringVars(final java.util.List variables) throws JepException {
		for (int i = 0; i < variables.size(); i++) {
			final String var = (String) variables.get(i);
			// State names are declared with value 0.0 so that expressions naming a state pass the
			// undeclared-identifier check set in the constructor.
			this.addVariable(var, 0.0);
		}
	}

	/**
	 * Removes any variables defined by a list of Strings.
	 * 
	 * @param variables
	 *            A list of Strings.
	 */
	public void removeStringVars(final java.util.List variables) {
		for (int i = 0; i < variables.size(); i++) {
			final String var = (String) variables.get(i);
			// Removes each listed name from the variable table, undoing addStringVars for the same
			// list.
			this.getVariableTable().remove(var);
		}
	}

	/**
	 * Checks for (Jep) errors in a parsed expression. If this function finds
	 * any errors, it will throw a NPTGeneratorException with a (user-readable,
	 * rather than Java-error-like) description of any errors found.
	 * 
	 * @param nodeName
	 *            The name of the node to which the parsed expression relates.
	 * @throws NPTGeneratorException
	 *             If errors are detected.
	 */
	public void checkForErrors(final String nodeName) throws NPTGeneratorException {
		final String error = null;
		if (error != null && error.indexOf("Unrecognized symbol") != -1) {
			final String functionName = error.substring(19, error.length() - 1);
			final StringBuffer sb = new StringBuffer(
					"In the Node \"");
			sb.append(nodeName);
			sb.append("\", ");
			sb.append(" the expression has the following errors:\n");
			sb.append(error.substring(0, error.length() - 1));
			sb.append(".");
			throw new NPTGeneratorException(sb.toString());
		}
	}

	/**
	 * Checks for (Jep) errors in a parsed expression. If this function finds
	 * any errors, it will produce a user-readable string array with a
	 * description of each error.
	 * 
	 * @param nodeName
	 *            The name of the node to which the parsed expression relates.
	 */
	public String[] checkForErrorsAtStart(final String nodeName) {
		// Index 0 holds the error text or null, and index 1 holds a status word.
		final String[] ErrorAndMessage = { "empty", "ok" };

		{
			// we do our own error checking without attempting to fix problems
			ErrorAndMessage[0] = null;
			ErrorAndMessage[1] = "notok";
		}

		if (ErrorAndMessage[0] != null) {

			// Error text that mentions an unrecognised symbol is rewritten to name the node, with
			// its last character replaced by a period.
			if (ErrorAndMessage[0].indexOf("Unrecognized symbol") != -1) {
				final String functionName = ErrorAndMessage[0].substring(19,
						ErrorAndMessage[0].length() - 1);

				final StringBuffer sb = new StringBuffer("In the Node \"");
				sb.append(nodeName);
				sb.append("\", ");
				sb.append(" the expression has the following errors:\n");
				sb.append(ErrorAndMessage[0].substring(0, ErrorAndMessage[0]
						.length() - 1));
				sb.append(".");
				ErrorAndMessage[0] = sb.toString();
			}
		}

		return ErrorAndMessage;

	}

	/**
	 * Returns the set of all Jep parsed tokens in a parsed expression. This is
	 * useful for processing e.g. variable names.
	 * 
	 * @param parsedExpression
	 *            A parsed expression.
	 * @return A set of Jep Tokens.
	 */
	public static Set<String> getAllParsedTokens(final Node parsedExpression) {
		// A TreeSet keeps the names sorted and drops repeats, so a variable used twice appears
		// once.
		final Set<String> set = new TreeSet<>();
		getAllParsedTokens(parsedExpression, set);
		return set;
	}

	/**
	 * Method used internally by getAllParsedTokens().
	 * 
	 * @param parsedExpression
	 * @param toSet
	 */
	private static void getAllParsedTokens(final Node parsedExpression,
			final Set<String> toSet) {
		// A null tree yields an empty set rather than an exception.
		if (parsedExpression == null) {
			return;
		}
		// Every node with a non-null name is added, whether it is a variable, a function or an
		// operator, so callers must filter the result themselves. The walk is depth-first over all
		// children.
		if (parsedExpression.getName() != null) {
			toSet.add(parsedExpression.getName());
		}

		parsedExpression.children().forEach(n ->  getAllParsedTokens(n, toSet));
	}

	/**
	 * Returns a string representation of a parsed expression, with node
	 * values in place of leaf nodes.
	 * 
	 * @param parsedExpression
	 *            A parsed expression.
	 * @return String representation of the expression.
	 */
	public static String getParsedExpressionWithValues(final Node parsedExpression) {
		if (parsedExpression == null) {
			return "";
		}

		// A node with exactly two non-null children prints as left, own name, right, giving infix
		// text. With a = 2 and b = 3, the tree of a*b prints as 2.0*3.0.
		if (parsedExpression.jjtGetNumChildren() == 2
				&& parsedExpression.jjtGetChild(0) != null
				&& parsedExpression.jjtGetChild(1) != null) {
			return getParsedExpressionWithValues(parsedExpression
					.jjtGetChild(0))
					+ parsedExpression.getName()
					+ getParsedExpressionWithValues(parsedExpression
							.jjtGetChild(1));
		} else if (parsedExpression.jjtGetNumChildren() == 1
				&& parsedExpression.jjtGetChild(0) != null
				&& parsedExpression.getName() != null) {
			return parsedExpression.getName()
					+ getParsedExpressionWithValues(parsedExpression
							.jjtGetChild(0));
		} else {
			// Leaves, and nodes with any other child count, print only their own value, so the
			// children of calls with three or more arguments are not shown.
			return "" + parsedExpression.getValue();
		}
	}

	/**
	 * Parses with undeclared identifiers allowed and with every function name reduced to an
	 * argument-list placeholder.
	 */
	public static ExtendedNodeFunction parseFunctionFromString(final String functionString) throws ParseException {
		return parseFunctionFromString(functionString, null, true);
	}

	/**
	 * The shorthand test aliases {@code Sensitivity(x, n[, a, b])} and
	 * {@code Specificity(x, n[, a, b])}, expanded textually to
	 * {@code Beta((x) + (a), (n) - (x) + (b), 0, 1)}, with {@code a = b = 1} when omitted.
	 * Nesting is handled via balanced parentheses.
	 */
	private static final java.util.regex.Pattern TEST_ALIAS = java.util.regex.Pattern
			.compile("(?<![A-Za-z0-9_.])(Sensitivity|Specificity)\\s*\\(");

	/**
	 * Rewrites the first Sensitivity or Specificity call into a Beta call, then recurses on the
	 * whole result. Example: Sensitivity(8, 10) becomes Beta((8) + (1), (10) - (8) + (1), 0, 1).
	 * Specificity(8, 10, 2, 3) becomes Beta((8) + (2), (10) - (8) + (3), 0, 1).
	 */
	public static String expandTestAliases(final String s) {
		// A cheap substring test skips the regex for text containing neither word. A null input is
		// returned as null.
		if (s == null || !(s.contains("Sensitivity") || s.contains("Specificity"))) {
			return s;
		}
		// The lookbehind in TEST_ALIAS ignores names such as mySensitivity( or x.Specificity(, so
		// only a standalone alias matches.
		final java.util.regex.Matcher m = TEST_ALIAS.matcher(s);
		if (!m.find()) {
			return s;
		}
		// Walk the balanced-paren argument list.
		final int open = m.end() - 1; // index of '('
		int depth = 0;
		int close = -1;
		final java.util.List<String> args = new java.util.ArrayList<>();
		int from = open + 1;
		// Scanning starts at the opening parenthesis itself, so depth becomes 1 there. Only commas
		// at depth 1 separate arguments, so in Sensitivity(f(a, b), n) the comma inside f stays
		// within the first argument.
		for (int i = open; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
				if (depth == 0) {
					close = i;
					break;
				}
			} else if (c == ',' && depth == 1) {
				args.add(s.substring(from, i).trim());
				from = i + 1;
			}
		}
		// With no matching close parenthesis, close stays -1.
		if (close < 0) {
			return s; // unbalanced: left unchanged
		}
		// The text from the last top-level comma up to the matching close parenthesis is the final
		// argument.
		args.add(s.substring(from, close).trim());
		// Expand nested occurrences inside each argument first.
		for (int i = 0; i < args.size(); i++) {
			args.set(i, expandTestAliases(args.get(i)));
		}
		// Only two or four arguments form an alias. Any other count returns the input text as it
		// was.
		if (args.size() != 2 && args.size() != 4) {
			return s; // malformed alias: left unchanged
		}
		final String x = args.get(0);
		final String n = args.get(1);
		// The two-argument form takes a = b = 1.
		final String a = args.size() == 4 ? args.get(2) : "1";
		final String b = args.size() == 4 ? args.get(3) : "1";
		// Each argument is wrapped in parentheses, so an argument such as k + 1 keeps its grouping
		// inside the sums and the difference.
		final String beta = "Beta((" + x + ") + (" + a + "), (" + n + ") - (" + x + ") + (" + b + "), 0, 1)";
		// Running again on the joined text expands any later alias calls in the string.
		return expandTestAliases(s.substring(0, m.start()) + beta + s.substring(close + 1));
	}

	/** A number token with more than one decimal point (e.g. {@code 0.1.02629}). The negative
	 *  lookbehind skips digits inside an identifier (e.g. {@code test1.something}). */
	private static final java.util.regex.Pattern MALFORMED_NUMBER = java.util.regex.Pattern
			.compile("(?<![A-Za-z_0-9.])(?:\\d+\\.\\d*|\\.\\d+)\\.\\d");

	public static ExtendedNodeFunction parseFunctionFromString(String functionString,
			final java.util.List<String> allowedTokens, final boolean relaxFunctionRequirements) throws ParseException {

		// Expand test aliases (Sensitivity/Specificity) to Beta(...) before anything else sees the text.
		functionString = expandTestAliases(functionString);
		// Reject a number with more than one decimal point up front, with a clear message.
		if (functionString != null) {
			// Example: in 2 * 0.1.02629 the pattern matches 0.1.0, and the loop below extends the
			// end over further digits and dots, so the message quotes the whole token 0.1.02629.
			// The lookbehind skips digits that follow a letter, digit, underscore or dot.
			java.util.regex.Matcher mn = MALFORMED_NUMBER.matcher(functionString);
			if (mn.find()) {
				int end = mn.end();
				while (end < functionString.length() && (Character.isDigit(functionString.charAt(end)) || functionString.charAt(end) == '.')) {
					end++;
				}
				throw new ParseException("Malformed number `" + functionString.substring(mn.start(), end)
						+ "` in `" + functionString + "`: a number may have only one decimal point.");
			}
		}

		// A fresh parser is used, not the thread's shared instance, so the constants and
		// function-table changes below stay local to this call.
		final ExpressionParser parser = new ExpressionParser();
        parser.addArithmeticComparativeFunctions();
        parser.addDistributionFunctions();

		// With a token list, each token becomes a constant whose value is its own name and
		// undeclared identifiers stay forbidden, so any other identifier fails the parse. Without
		// a list, any identifier is accepted.
		if (allowedTokens != null) {
            try {
                for (final String pid : allowedTokens) {
					parser.addConstant(pid, pid);
                }
            } catch (final JepException ex) {
                // A JepException while adding a token is reported as a ParseException that names
                // the expression.
                throw new ParseException(
						"Failed to parse function expression: " + functionString, ex);
            }
        } else {
	    parser.setAllowUndeclared(true);
	}

	// Register every source ID referenced in the text as a declared token.
	for (final String refId : MarginalFunctions.referenceSourceIdsFromText(functionString)) {
	    if (refId != null && !refId.isEmpty()) {
		try {
		    parser.addConstant(refId, refId);
		} catch (final JepException ignore) {
		    // already registered
		}
	    }
	}

		// In relaxed mode the function table is emptied and every known name is bound again to
		// List, which takes any argument count, so the parse checks only names and call structure.
		if (relaxFunctionRequirements) {
			parser.getFunctionTable().clear();
            // Adding these again after the clear restores the model-line, statistic and
            // distribution names.
            parser.addArithmeticComparativeFunctions();
            parser.addDistributionFunctions();

			// Other functions
			parser.addFunction("min", new List());
			parser.addFunction("max", new List());
            parser.addFunction("pand", new List());
            parser.addFunction("orgate", new List());
            parser.addFunction("andgate", new List());
            parser.addFunction("csp", new List());
            parser.addFunction("wsp", new List());
            parser.addFunction("pfd_or", new List());
            parser.addFunction("pfd_and", new List());
            parser.addFunction("complement", new List());
            parser.addFunction("voting", new List());
            parser.addFunction("xor", new List());
            parser.addFunction("and", new List());
            parser.addFunction("or", new List());
            parser.addFunction("not", new List());
            parser.addFunction("nand", new List());
            parser.addFunction("nor", new List());
            parser.addFunction("xnor", new List());
            parser.addFunction("noisyor", new List());
            parser.addFunction("noisyand", new List());
            parser.addFunction("val", new List());
            parser.addFunction("Indicator", new List());
            parser.addFunction("mfromn", new List());
            parser.addFunction("wmin", new List());
            parser.addFunction("wmax", new List());
            parser.addFunction("wmean", new List());
            parser.addFunction("mixminmax", new List());
            parser.addFunction("intcont", new List());
            parser.addFunction("internal_int_contDiscretePoint", new List());
            parser.addFunction("DecisionUniform", new List());
            parser.addFunction("product", new List());
            parser.addFunction("compound", new List());
            parser.addFunction("PV", new List());
            parser.addFunction("FV", new List());
            parser.addFunction("discountFactor", new List());
            parser.addFunction("annuity", new List());
            parser.addFunction("annuityDue", new List());
            parser.addFunction("pmt", new List());
            parser.addFunction("perpetuity", new List());
            parser.addFunction("npv", new List());
            parser.addFunction("IRR", new List());
            parser.addFunction("XIRR", new List());
            // These are the same names the constructor binds to real implementations, here all
            // bound to List.
            for (final String fin : new String[] { "gPerpetuity", "gAnnuity",
                    "fvAnnuity", "fvAnnuityDue", "MIRR", "bondPrice",
                    "macaulayDuration", "modifiedDuration", "convexity", "dv01",
                    "pv01", "bpv", "YTM", "layer", "retention", "stopLoss",
                    "effectiveRate", "nominalRate", "discountContinuous",
                    "bsCall", "bsPut", "bsCallDelta", "bsPutDelta", "bsGamma",
                    "bsVega", "bsCallTheta", "bsPutTheta", "bsCallRho",
                    "bsPutRho", "binomialCall", "binomialPut",
                    "binomialCallAmerican", "binomialPutAmerican",
                    "black76Call", "black76Put", "forwardPrice",
                    "impliedVolCall", "impliedVolPut", "bsCallDiv", "bsPutDiv",
                    "logit", "expit", "zScore", "cp", "cpk", "pp", "ppk", "cpu",
                    "cpl", "cpm", "yieldNormal", "ppmDefective", "dpmo",
                    "zBench", "sigmaLevel", "availability", "unavailability",
                    "availabilityExpT", "mtbf", "mttf", "reliabilityExp",
                    "reliabilityWeibull", "hazardWeibull", "mttfWeibull",
                    "bLife", "db", "dbAmplitude", "logisticGrowth",
                    "gompertz", "exponentialGrowth", "richards",
                    "vonBertalanffy", "bass", "bassRate", "bassPeakTime",
                    "hillSaturation", "expSaturation", "adstock", "elasticity",
                    "clv", "clvFinite", "softmaxShare", "cobbDouglas", "ces",
                    "crra", "cara", "hyperbolicDiscount", "prospectValue",
                    "probWeight", "gini", "theil", "atkinson", "fisherRealRate",
                    "realValue" }) {
                parser.addFunction(fin, new List());
            }
			// Diagnostic test names are registered as List here rather than through
			// DiagnosticTests.of.
			for (final String dx : DiagnosticTests.NAMES) {
				parser.addFunction(dx, new List());
			}
            parser.addFunction("nFold", new List()); // mirrors addArithmeticComparativeFunctions
            parser.addFunction("NFold", new List());
            parser.addFunction("CompoundSum", new List());
            parser.addFunction("pointAvailability", new List());
            for (final String ts : new String[] {
                "TimeSeries", "SeriesForecast",
                "SeriesState", "SeriesChangeTime",
                "ARForecast",
                "MultivariateNormal", "MvnMean",
                "MvnSd", "MvnCorrelation",
                "MvnPredict",
                "FactorModel",
                "NormalMixture",
                "MultiResponse",
                "MultiResponseValue",
                "Regression",
                "RegressionCoefficient",
            }) {
                parser.addFunction(ts, new List());
            }

			for (final String parentForm : new String[] { "sumParents",
					"avgParents", "minParents", "maxParents", "productParents",
					"compoundParents" }) {
				parser.addFunction(parentForm, new List());
			}
		}

		// This call goes through the cached parse above. The root node's name is taken as the
		// function name that selects the display name.
		final Node parsedExpression = parser.parse(functionString);

		final String functionName = parsedExpression.getName();
		// NFold and pointAvailability parse names map to their class names for the displayName lookup.
		final String functionClassName = NFold.isNFold(functionName)
				? NFold.class.getSimpleName()
				: PointAvailability.isPointAvailability(functionName)
						? PointAvailability.class.getSimpleName()
						: functionName;
        String functionDisplayName = "";
        try {
              // Resolve the function class through the sandbox; any failure becomes a parse error.
              Class fcc = ExpressionSandbox.resolveFunctionClass(
                      functionClassName, functionName);
              // displayName is read with get(null), which needs a static field. Its value,
              // converted to a string, becomes the function's display name.
              functionDisplayName = ""
                    + fcc.getField("displayName").get(null);
        } catch (final ClassNotFoundException | IllegalAccessException
                |  NoSuchFieldException | LinkageError e) {
              // Lookup failures, whether a missing class, an absent or inaccessible displayName
              // field, or a linkage error, become a ParseException. It names the function and,
              // when it differs, the class name tried.
              throw new ParseException(
                "Invalid node expression function: " + functionName
                        + (functionClassName.equals(functionName) ? "" : " (class " + functionClassName + ")"),
                e);
        }

		// Each direct child of the root is printed back to expression text, so parameters are
		// stored as strings such as a + b rather than as evaluated numbers.
		final java.util.List functionParameters = new ArrayList();
		parsedExpression.children().forEach(n -> functionParameters.add(flattenNode(n)));

		final ExtendedNodeFunction enf = new ExtendedNodeFunction(functionDisplayName, functionParameters);

		return enf;
	}

	/**
	 * PrintVisitor renders a subtree back into Jep expression syntax. Each call uses its own
	 * visitor.
	 */
	public static String flattenNode(final Node node) {
		final PrintVisitor pv = new PrintVisitor();
		return pv.toString(node);
	}

	/**
	 * A {@link com.singularsys.jep.Variable} whose value setter writes the value
	 * without notifying listeners (see {@code setValueRaw} in its superclass).
	 */
	private static final class NonNotifyingVariable extends com.singularsys.jep.Variable {
		NonNotifyingVariable(final String name) {
			super(name);
		}
		NonNotifyingVariable(final String name, final Object value) {
			super(name, value);
		}
		/**
		 * Copy constructor, used by copyVariable in the factory below.
		 */
		NonNotifyingVariable(final com.singularsys.jep.Variable v) {
			super(v);
		}
		/**
		 * setValue goes to setValueRaw, so assigning a value skips the change-notification step of
		 * Jep's usual setter. The constructors mirror the superclass ones so the factory can
		 * create and copy instances.
		 */
		@Override
		public boolean setValue(final Object val) {
			return setValueRaw(val);
		}
	}

	/**
	 * The constructor installs this factory through setComponent, so every variable the parser
	 * creates, whether by name, by name and value, or by copying, is a NonNotifyingVariable.
	 */
	private static final class NonNotifyingVariableFactory extends com.singularsys.jep.VariableFactory {
		@Override
		public com.singularsys.jep.Variable createVariable(final String name, final Object value) {
			return new NonNotifyingVariable(name, value);
		}
		@Override
		public com.singularsys.jep.Variable createVariable(final String name) {
			return new NonNotifyingVariable(name);
		}
		@Override
		public com.singularsys.jep.Variable copyVariable(final com.singularsys.jep.Variable var) {
			// Copying goes through the same subclass, so copies keep the raw setter.
			return new NonNotifyingVariable(var);
		}
	}
}

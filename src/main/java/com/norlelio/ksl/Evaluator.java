package com.norlelio.ksl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.LocalVariableBehavior;
import org.jruby.embed.ScriptingContainer;

/**
 * Evaluates template access policies written in Ruby (run on JRuby). The policy file defines
 * policies by name:
 *
 * <pre>
 * require 'policy_helpers'      # from a load path, such as WEB-INF/policies-lib
 * helpers PolicyHelpers         # makes the module's methods available inside policies
 *
 * policy "Authenticated Users" do
 *   deny "You must be logged in to access this page." if user.nil?
 * end
 * </pre>
 *
 * A policy block runs with the variables given to checkAccess available by name (catalog,
 * template, user). It denies access by calling deny(reason), or by returning false (the reason is
 * then "Access denied by policy NAME."). An unknown policy name, or a policy that raises an error,
 * also denies access, with a reason that says so.
 *
 * One Evaluator is shared by all request threads; the reasons for denial of the last checkAccess
 * are kept for each thread.
 */
public class Evaluator {
    private static final Logger logger = Logger.getLogger(Evaluator.class);

    /** Defines the policy language: KSL::Registry holds the policies, KSL::Context runs one. */
    private static final String BOOTSTRAP =
        "require 'java'\n" +
        "module KSL\n" +
        "  class Context\n" +
        "    attr_reader :reasons\n" +
        "    def initialize(variables)\n" +
        "      @variables = variables\n" +
        "      @reasons = []\n" +
        "    end\n" +
        "    def deny(reason)\n" +
        "      @reasons << reason.to_s\n" +
        "    end\n" +
        "    def method_missing(name, *args, &block)\n" +
        "      if args.empty? && block.nil? && @variables.containsKey(name.to_s)\n" +
        "        @variables.get(name.to_s)\n" +
        "      else\n" +
        "        super\n" +
        "      end\n" +
        "    end\n" +
        "    def respond_to_missing?(name, include_private = false)\n" +
        "      @variables.containsKey(name.to_s) || super\n" +
        "    end\n" +
        "  end\n" +
        "  class Registry\n" +
        "    def initialize\n" +
        "      @policies = {}\n" +
        "    end\n" +
        "    def policy(name, &block)\n" +
        "      @policies[name.to_s] = block\n" +
        "    end\n" +
        "    def helpers(*modules)\n" +
        "      modules.each { |m| Context.send(:include, m) }\n" +
        "    end\n" +
        "    def load_policies(path)\n" +
        "      instance_eval(File.read(path), path)\n" +
        "      self\n" +
        "    end\n" +
        "    def check(policy_names, variables)\n" +
        "      reasons = []\n" +
        "      policy_names.each do |java_name|\n" +
        "        name = java_name.to_s.strip\n" +
        "        block = @policies[name]\n" +
        "        if block.nil?\n" +
        "          reasons << \"Unknown policy \\\"#{name}\\\".\"\n" +
        "          next\n" +
        "        end\n" +
        "        context = Context.new(variables)\n" +
        "        begin\n" +
        "          result = context.instance_exec(&block)\n" +
        "          reasons.concat(context.reasons)\n" +
        "          if result == false && context.reasons.empty?\n" +
        "            reasons << \"Access denied by policy \\\"#{name}\\\".\"\n" +
        "          end\n" +
        "        rescue StandardError, Java::JavaLang::Exception => e\n" +
        "          reasons << \"Policy \\\"#{name}\\\" could not be evaluated: #{e.message}\"\n" +
        "        end\n" +
        "      end\n" +
        "      reasons\n" +
        "    end\n" +
        "  end\n" +
        "end\n";

    /**
     * One runtime shared by all threads; the policy definitions loaded at construction are read by
     * every checkAccess.
     */
    private final ScriptingContainer container;
    /**
     * The loaded KSL::Registry. It is held on the Java side because TRANSIENT variables do not
     * persist between scriptlets.
     */
    private final Object registry;
    /**
     * Replaced by each checkAccess, so a thread sees only the reasons from its own last check.
     */
    private final ThreadLocal<List<String>> reasonsForDenial = new ThreadLocal<List<String>>();

    /**
     * Loads the policy file.
     *
     * @param policyFilePath The path of the Ruby file that defines the policies.
     * @param loadPaths Folders that the policy file may require files from.
     */
    public Evaluator(String policyFilePath, String... loadPaths) {
        // CONCURRENT shares one runtime among threads. TRANSIENT keeps no local variables from one
        // scriptlet to the next.
        container = new ScriptingContainer(LocalContextScope.CONCURRENT, LocalVariableBehavior.TRANSIENT);
        try {
            // Set before anything is loaded, so that a require in the policy file can find files
            // in these folders.
            container.setLoadPaths(new ArrayList<String>(Arrays.asList(loadPaths)));
            // Must run first: it defines KSL::Registry and KSL::Context, which the next two calls
            // use. helpers includes modules into Context, so their methods are available in every
            // policy.
            container.runScriptlet(BOOTSTRAP);
            Object newRegistry = container.runScriptlet("KSL::Registry.new");
            // The file is evaluated inside the registry, so its policy and helpers calls go to it.
            // load_policies returns self, which is the registry.
            registry = container.callMethod(newRegistry, "load_policies", policyFilePath);
        } catch (RuntimeException e) {
            // Script errors such as a missing file or a Ruby syntax error arrive as unchecked
            // exceptions. The runtime is terminated so that a failed constructor leaves nothing
            // running.
            container.terminate();
            throw new IllegalStateException("The policy file " + policyFilePath + " could not be loaded: " + e.getMessage(), e);
        }
        logger.info("Loaded the template access policies from " + policyFilePath + ".");
    }

    /**
     * Runs the named policies with the given variables. Returns true if none of them denies
     * access; otherwise getReasonsForDenial returns the reasons, on this thread.
     */
    public boolean checkAccess(List<String> policyNames, Map<String,Object> variables) {
        // Every named policy runs, even after one denies, and each gets a fresh Context, so the
        // reasons of all policies are collected. Names are stripped in Ruby. An empty name list
        // gives no reasons and allows access.
        List<?> rubyReasons = container.callMethod(registry, "check", new Object[] {policyNames, variables}, List.class);
        List<String> reasons = new ArrayList<String>();
        for (Object reason : rubyReasons) {
            // Converts the Ruby strings into Java strings.
            reasons.add(String.valueOf(reason));
        }
        reasonsForDenial.set(reasons);
        if (!reasons.isEmpty() && logger.isDebugEnabled()) {
            logger.debug("Access denied by the policies " + policyNames + ": " + reasons);
        }
        return reasons.isEmpty();
    }

    /**
     * The reasons why the last checkAccess of this thread denied access (empty if it allowed it).
     */
    public List<String> getReasonsForDenial() {
        List<String> reasons = reasonsForDenial.get();
        // Returns a copy, so callers cannot change the stored reasons.
        return (reasons == null) ? new ArrayList<String>() : new ArrayList<String>(reasons);
    }

    /**
     * Stops the Ruby runtime.
     */
    public void shutdown() {
        // Call only once no request thread uses this Evaluator any more.
        container.terminate();
    }
}

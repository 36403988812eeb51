package io.siren.federate.core.planner.rewrite;

/**
 * How the child of a {@link BoolClause} takes part in its compound: MUST and FILTER are
 * conjunctions, SHOULD and OPTIONAL disjunctions. A must_not clause is a negated MUST.
 */
public enum Occur {
    MUST(OccurKind.CONJUNCTION),
    FILTER(OccurKind.CONJUNCTION),
    SHOULD(OccurKind.DISJUNCTION),
    OPTIONAL(OccurKind.DISJUNCTION);

    public enum OccurKind {
        CONJUNCTION,
        DISJUNCTION
    }

    private final OccurKind kind;

    Occur(OccurKind kind) {
        this.kind = kind;
    }

    public OccurKind getKind() {
        return kind;
    }
}

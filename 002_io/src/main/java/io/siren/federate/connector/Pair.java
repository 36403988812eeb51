package io.siren.federate.connector;

/**
 * An immutable container with an A and B element.
 */
public class Pair<A, B>
{
	/**
	 * Fields are final but not copied, so a mutable element can still change. Both elements may be
	 * null.
	 */
	private final A first;
	private final B second;

	public Pair(
			A first,
			B second)
	{
		this.first = first;
		this.second = second;
	}

	public A first()
	{
		return this.first;
	}

	public B second()
	{
		return this.second;
	}

	public static <A, B> Pair<A, B> of(
			A first,
			B second)
	{
		return new Pair<A, B>(first, second);
	}

	@Override
	public String toString()
	{
		// For example, Pair.of(1, "a") prints "( 1, a )".
		return String.format("( %s, %s )", this.first, this.second);
	}
}

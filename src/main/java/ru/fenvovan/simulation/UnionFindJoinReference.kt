/*
 * Lets UnionFind.join be passed as a two-argument function over PinRefs. invoke casts the stored
 * receiver to UnionFind<PinRef> and passes both pins to join.
 */
package ru.fenvovan.simulation

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.fenvovan.domain.PinRef

// Bound function reference to UnionFind.join.
internal class UnionFindJoinReference(
	receiver: Any?,
) : FunctionReferenceImpl(2, receiver, UnionFind::class.java, "join", "join(Ljava/lang/Object;Ljava/lang/Object;)V", 0),
	Function2<PinRef, PinRef, Any?> {
	@Suppress("UNCHECKED_CAST")
	override fun invoke(p1: PinRef, p2: PinRef): Any? = (this.receiver as UnionFind<PinRef>).join(p1, p2)
}

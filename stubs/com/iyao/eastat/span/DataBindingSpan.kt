// Stand-in for eastat (com.iyao.eastat), not served: only the members this app calls.
package com.iyao.eastat.span

/** Marks a span that stands for an object bound to its text, deleted as a whole. */
interface DataBindingSpan

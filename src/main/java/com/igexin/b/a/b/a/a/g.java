/*
 * Callback whose three a overloads each relay to the enclosing d: items go to its static accessor,
 * entries send message 3 on n, and exceptions are logged before b() runs.
 */
package com.igexin.b.a.b.a.a;

import com.igexin.b.a.c.a;

class g implements com.igexin.b.a.b.a.a.a.c {
    final d a_4;

    g(d outer) {
        this.a_4 = outer;
    }

    @Override
    public void a(k item) {
        d.access$6800(this.a_4, item);
    }

    @Override
    public void a(com.igexin.b.a.b.e entry) {
        this.a_4.n.sendEmptyMessage(3);
    }

    @Override
    public void a(Exception e) {
        a.b("S-SM|w ex = " + e.toString());
        this.a_4.b();
    }
}

package jp.valrotra.mailer;

public final class R {
    public R() {
    }
}

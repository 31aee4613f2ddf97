// Stand-in for the activation billing service, which is not rebuilt here. It charges nothing and
// answers unpaid; only a test's own call to setPaid can make it answer paid.
package lakoo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class Billing {

    private static boolean paid = false;

    private Billing() {
    }

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static boolean activate(MIDlet midlet, Canvas canvas, String message, String appId, String chargeId, String chargeType, int price, boolean silent) {
        System.out.println("Billing.activate price=" + price + " paid=" + paid);
        return paid;
    }
}

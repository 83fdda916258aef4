/*
 * A full-screen canvas that forwards its lifecycle, key, command, resize and Runnable callbacks to
 * static methods on k, and whose paint draws the screen chosen by k.q from state held in k's
 * static fields. A paint only draws when k.d_9 is set, and clears that flag after a successful
 * frame, so each request yields one frame. Drawing goes either straight to the screen or into the
 * image k.b_13, which is copied to the screen at the end. States below 100 other than 32 draw
 * fixed menu and dialog layouts, while 32 and 101 hand off to k.a_17. Dialogs and side arrows are
 * then drawn on top, all while holding k.a_20.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Instances hold no fields; every value read or written here is a static on k or j, so state
 * changes made here are seen by all other code using k.
 */
public final class f
  extends Canvas
  implements Runnable, CommandListener
{
  /**
   * Full-screen mode is requested at construction; sizeChanged requests it again whenever the
   * reported height drops below k.D.
   */
  public f()
  {
    setFullScreenMode(true);
  }
  
  /**
   * When k.h_7 is set, losing visibility does nothing; otherwise it calls k.a(true).
   */
  public final void hideNotify()
  {
    if (!k.h_7) {
      k.a(true);
    }
  }
  
  /**
   * Mirrors hideNotify: k.d() runs on becoming visible only while k.h_7 is false.
   */
  public final void showNotify()
  {
    if (!k.h_7) {
      k.d();
    }
  }
  
  /**
   * Presses and releases share one entry point into k, told apart by the flag: true for a press,
   * false for a release.
   */
  public final void keyPressed(int keyCode)
  {
    k.a(keyCode, true);
  }
  
  public final void keyReleased(int keyCode)
  {
    k.a(keyCode, false);
  }
  
  /**
   * The Runnable body is just k.c(); this class adds no loop or state of its own.
   */
  public final void run()
  {
    k.c();
  }
  
  public final void paint(Graphics screen)
  {
    // An exception skips the reset of k.d_9 at the end, so the flag stays set after a failed
    // frame.
    if (k.d_9) {
      try
      {
        // The offscreen image is used only when k.g_6 is true and k.b_13 exists; for example, g_6
        // true with b_13 null still draws straight to the screen.
        Graphics g = k.g_6 != true | k.b_13 == null ? screen : k.b_13.getGraphics();
        // Nearly every menu state below sets k.i_6, so the next paint first runs k.m(g) and k.a(g,
        // 0) and then clears the flag.
        if (k.i_6)
        {
          k.m(g);
          k.a(g, 0);
          k.i_6 = false;
        }
        // k.a_11 records the branch in progress ("1", "3:" plus the state, "2", "12"), so the
        // catch block can print where the exception came from.
        synchronized (k.a_20)
        {
          k.a_11 = "1";
          // State 32 and every state of 100 or more skip this switch and go to the else branch.
          if (k.q < 100 && k.q != 32)
          {
            k.a_11 = ("3:" + k.q);
            switch (k.q)
            {
            // Layouts below are fixed to a 176×208 area, with 88 and 104 as its centre; trailing
            // values such as 17, 20 and 3 match the MIDP Graphics anchors HCENTER|TOP, TOP|LEFT
            // and HCENTER|VCENTER.
            case 2: 
            case 3: 
            case 5: 
              k.m(g);
              k.a(g, 0);
              break;
            case 4: 
              k.a(g);
              k.i_6 = true;
              break;
            case 10: 
            case 11: 
              k.i_6 = true;
              if (k.c_7 != null) {
                k.c_7.a(g, k.r, k.s);
              }
              break;
            case 12: 
              k.i_6 = true;
              k.b_8.a(g, k.u, k.v);
              break;
            case 47: 
              k.j(g);
              // k.a_17.p goes up on every frame of this state, so the text shows for 8 frames and
              // hides for the next 8; p = 10 gives 10 % 16 = 10, hidden.
              if (k.a_17.p++ % 16 < 8) {
                k.a(g, k.a_4(570360155), 88, 156, 17);
              }
              if ((k.G == 1) || (k.G == 2)) {
                k.c_10.a(g, k.a_4(570360191), 88, 104, 0, 0, 176, 208, 17);
              }
              k.i_6 = true;
              
              break;
            case 27: 
              k.d(g);
              k.i_6 = true;
              break;
            case 22: 
              k.c(g);
              k.i_6 = true;
              break;
            case 6: 
            {
              // two-option prompt; the highlight follows k.c_5
              g.setColor(0);
              g.fillRect(0, 0, 176, 208);
              // For example, with k.I = 8 and k.a_16.a_2 = 10 this gives 4 + 16 + 40 + 22 = 82.
              int boxHeight = 4 + (k.I << 1) + (k.a_16.a_2 << 2) + 20 + 2;
              // Subtraction binds tighter than the shift, so this is (208 - 82) >> 1 = 63, which
              // centres the box vertically.
              int boxY = 208 - boxHeight >> 1;
              g.setColor(0x004E8E);
              g.fillRect(17, boxY, 142, boxHeight);
              g.setColor(0x0090FF);
              boxY += 2;
              g.fillRect(19, boxY, 138, k.I << 1);
              int titleY = boxY + k.I;
              k.a(g, k.a_4(570360274), 88, titleY, 3);
              int panelY = titleY + (2 + k.I);
              g.setColor(0xA9DAFF);
              g.fillRect(19, panelY, 138, (k.a_16.a_2 << 2) + 20);
              g.setColor(0x0090FF);
              panelY += 4;
              g.drawRect(23, panelY, 130, (k.a_16.a_2 << 2) + 12);
              int firstY = panelY + 4;
              // Each option box is 2·a_2 tall. firstY is panelY + 4 and secondY is panelY + 2·a_2
              // + 8, which leaves a 4 pixel gap between the two boxes.
              int secondY = panelY + (k.a_16.a_2 << 1) + 8;
              g.setColor(0xEEBF00);
              // The highlight is filled before both outlines so the outlines stay on top. A false
              // k.c_5 marks the first option and a true one marks the second.
              g.fillRect(32, k.c_5 ? secondY : firstY, 112, k.a_16.a_2 << 1);
              g.setColor(0x004E8E);
              g.drawRect(32, firstY, 112, k.a_16.a_2 << 1);
              g.setColor(0x004E8E);
              g.drawRect(32, secondY, 112, k.a_16.a_2 << 1);
              // y is the box's middle, so the label centres inside its outline.
              k.a_16.a(g, k.a_4(570360253), 88, firstY + k.a_16.a_2, 0, 0, 176, 208, 3);
              k.a_16.a(g, k.a_4(570360262), 88, secondY + k.a_16.a_2, 0, 0, 176, 208, 3);
              k.i_6 = true;
              break;
            }
            case 40: 
              k.e(g);
              k.i_6 = true;
              break;
            case 50: 
              k.j(g);
              k.i(g);
              k.i_6 = true;
              break;
            case 51: 
              k.g(g);
              k.i_6 = true;
              break;
            case 53: 
              k.b(g);
              k.i_6 = true;
              break;
            case 49: 
              g.setColor(0);
              g.fillRect(0, 0, 176, 208);
              k.a(g, k.a_4(570360168), 88, 104, 17);
              int barWidth = k.e_5.a_2;
              // (176 - barWidth) >> 1 centres the bar, then it moves one pixel right.
              int barX = (176 - barWidth >> 1) + 1;
              // k.x scales against 9, so 9 gives the full width; with barWidth 90 and x = 3 the
              // fill is 30 pixels.
              int value = k.x * barWidth / 9;
              k.d_6.a(g, 88, 156, 17);
              k.k(g);
              // The clip limits k.e_5 to its first value pixels. Like state 42, it sits between
              // k.k(g) and k.l(g).
              g.setClip(barX, 156, value, k.d_6.b);
              k.e_5.a(g, 88, 156 + k.d_6.b / 2, 3);
              k.l(g);
              if (value != 0) {
                k.f_4.a(g, barX + value + 4, 156 + k.d_6.b / 2, 3);
              }
              // The handle moves over barWidth minus k.g_5.a_2, so at x = 9 it stops k.g_5.a_2
              // short of the bar's far end.
              int sliderRange = barWidth - k.g_5.a_2;
              value = k.x * sliderRange / 9;
              k.g_5.a(g, barX + value, 156 - k.g_5.b - 6);
              
              k.i_6 = true;
              
              break;
            case 9: 
              k.i_6 = true;
              if (k.c_7 != null) {
                k.c_7.a(g, k.r, k.s);
              }
              break;
            case 13: 
              k.i_6 = true;
              g.setColor(0);
              k.b_8.a(g, k.u, k.v);
              // The shift applies to the whole product, giving (b · t) << 2. The division below
              // always adds 1, so each line is at least one pixel thick.
              int scrollBarHeight = k.b_8.b * k.t << 2;
              int lines = 10;
              int scrollBarWidth = scrollBarHeight / 1000 / lines / 3 + 1;
              for (int i = 0; i < lines; i++)
              {
                int linePos = k.b_8.a_2;
                // Ten horizontal runs, each k.b_8.a_2 long, are spaced evenly over k.b_8.b
                // starting at k.s.
                int scrollBarX = k.s + k.b_8.b * i / lines;
                for (int j = 0; j < scrollBarWidth; j++) {
                  g.drawLine(k.r, scrollBarX + j, k.r + linePos, scrollBarX + j);
                }
              }
              break;
            case 28: 
            {
              // k.o_2.b offsets the content below the frame's title. For example, 12 starts the
              // inner area at 17 + 22 = 39 with height 173 - 12 - 20 = 141.
              int offsetY2 = k.o_2.b;
              g.setColor(0);
              g.fillRect(0, 0, 176, 208);
              k.a(g, k.a_4(570360179), 10, 17, 156, 173, 20);
              k.a(g, 16, 17 + (offsetY2 + 10), 176 - 32, 173 - offsetY2 - 20, true);
              k.i_6 = true;
              break;
            }
            case 29: 
              int offsetY3 = k.o_2.b;
              g.setColor(0);
              g.fillRect(0, 0, 176, 208);
              k.a(g, k.a_4(570360178), 15, 17, 146, 173, 20);
              k.a(g, 21, 17 + (offsetY3 + 10), 176 - 42, 173 - offsetY3 - 20, true);
              k.i_6 = true;
              break;
            case 58: 
            {
              int offsetY2 = k.o_2.b;
              g.setColor(0);
              g.fillRect(0, 0, 176, 208);
              k.a(g, k.a_4(570360192), 15, 26, 146, 156, 20);
              k.a(g, 25, 26 + (offsetY2 + 10), 176 - 50, 156 - offsetY2 - 20, true);
              k.i_6 = true;
              break;
            }
            case 52: 
            {
              int offsetY2 = k.o_2.b;
              g.setColor(0);
              g.fillRect(0, 0, 176, 208);
              k.a(g, k.a_4(570360189), 15, 26, 146, 156, 20);
              k.a(g, 25, 26 + (offsetY2 + 10), 176 - 50, 156 - offsetY2 - 20, true);
              k.i_6 = true;
              break;
            }
            case 44: 
              k.f(g);
              k.i_6 = true;
              break;
            case 56: 
            case 57: 
            {
              k.j(g);
              int offsetY2 = k.o_2.b;
              // Only the bottom-right text differs between states 56 and 57. G = 1 draws that one
              // label, G = 2 adds a bottom-left label, and other values of k.G draw nothing but
              // what k.j(g) drew.
              int tId = 570360201;
              if (k.q == 57) {
                tId = 570360180;
              }
              if (k.G == 1)
              {
                k.a(g, k.a_4(570360195), 15, 26, 146, 156, 20);
                k.a(g, 20, 26 + (offsetY2 + 5), 176 - 40, 156 - offsetY2 - 10, true);
                k.a(g, k.a_4(tId), 176, 208, 40);
              }
              else if (k.G == 2)
              {
                k.a(g, k.a_4(570360195), 15, 26, 146, 156, 20);
                k.a(g, 20, 26 + (offsetY2 + 5), 176 - 40, 156 - offsetY2 - 10, true);
                k.a(g, k.a_4(570360197), 0, 208, 36);
                k.a(g, k.a_4(tId), 176, 208, 40);
              }
              k.i_6 = true;
              break;
            }
            case 45: 
              k.j(g);
              int offsetY = k.o_2.b;
              
              int height = offsetY + (k.c_10.a_2 << 1) + k.i_4.b + 25;
              k.a(g, k.a_4(570360157), 8, 10, 176 - 8 * 2, height, 20);
              offsetY = 10 + 10;
              int barHeight = k.i_4.b + (k.I << 1) + 5;
              offsetY += k.o_2.b;
              g.setColor(0xA9DAFF);
              g.fillRect(13, offsetY, 176 - 13 * 2, barHeight);
              g.setColor(0x0090FF);
              g.drawRect(13, offsetY, 176 - 13 * 2, barHeight);
              offsetY += k.I;
              // The selection is mapped through j.d, and the same id picks both the name in j.c_3
              // and the image in k.a_15.
              int id = j.d[k.a_17.g_3];
              k.a(g, j.c_3[id], 88, offsetY, 3);
              offsetY += k.I;
              k.i_4.a(g, 88, offsetY, 17);
              k.a_15[id].a(g, 88, offsetY, 17);
              
              k.i_6 = true;
              
              break;
            case 46: 
              k.j(g);
              // offsetY, height, barHeight and id were declared in case 45. All cases share one
              // switch scope, so they are only reassigned here, and putting case 45 in its own
              // block would stop these cases compiling.
              offsetY = k.o_2.b + k.b_10[k.A].b;
              height = offsetY + (k.c_10.a_2 << 1) + 25;
              k.a(g, k.a_4(570360156), 13, 10, 176 - 13 * 2, height, 20);
              offsetY = 10 + 10;
              barHeight = k.b_10[k.A].b + (k.c_10.a_2 << 1) + 5;
              offsetY += k.o_2.b;
              g.setColor(0xA9DAFF);
              g.fillRect(13 + 5, offsetY, 176 - 26 - 10, barHeight);
              g.setColor(0x0090FF);
              g.drawRect(13 + 5, offsetY, 176 - 26 - 10, barHeight);
              id = k.a_17.g_3 + 1;
              offsetY += k.c_10.a_2;
              k.a(g, j.a_2[id], 88, offsetY, 3);
              offsetY += k.c_10.a_2;
              k.b_10[id].a(g, 88, offsetY, 17);
              k.i_6 = true;
              break;
            case 48: 
              k.j(g);
              // Addition binds before the shift, so this adds (a_2 + 5) · 4 for four rows. With
              // o_2.b = 12 and a_2 = 10 the height is 12 + 60 + 15 = 87, placed at (208 - 87) / 2
              // = 60.
              height = k.o_2.b + (k.a_16.a_2 + 5 << 2);
              height += 15;
              offsetY = (208 - height) / 2;
              k.a(g, k.a_4(570360141), 6, offsetY, 176 - 6 * 2, height, 20);
              offsetY += 10;
              offsetY += k.o_2.b;
              k.a_16.a(g, k.a_4(570360142), 88, offsetY, 0, 0, 176, 208, 17);
              offsetY += k.a_16.a_2 + 5;
              k.a_16.a(g, k.a_4(570360143), 88, offsetY, 0, 0, 176, 208, 17);
              offsetY += k.a_16.a_2 + 5;
              k.a_16.a(g, k.a_4(570360144), 88, offsetY, 0, 0, 176, 208, 17);
              offsetY += k.a_16.a_2 + 5;
              k.a_16.a(g, k.a_4(570360145), 88, offsetY, 0, 0, 176, 208, 17);
              
              k.i_6 = true;
              break;
            case 55: 
              k.j(g);
              height = k.o_2.b + 12;
              height += (k.a_16.a_2 << 1);
              offsetY = (208 - height) / 2;
              k.a(g, k.a_4(570360191), 88, offsetY, 158, height, 17);
              offsetY += k.o_2.b;
              k.a_16.a(g, k.a_4(570360200).toUpperCase(), 88, offsetY, 158, height, 17);
              k.i_6 = true;
              
              break;
            case 41: 
              k.j(g);
              offsetY = k.o_2.b;
              height = offsetY + (k.a_16.a_2 << 1) + (k.I << 1) + 15;
              k.a(g, k.a_4(j.a[k.B]), 10, 10, 176 - 20, height, 20);
              offsetY = 10 + (k.o_2.b + 5);
              g.setColor(0xA9DAFF);
              g.fillRect(15, offsetY, 146, k.a_16.a_2 << 1);
              g.setColor(0x0090FF);
              g.drawRect(15, offsetY, 146, k.a_16.a_2 << 1);
              offsetY += k.a_16.a_2;
              k.a_16.a(g, k.a_4(570360133), 88, offsetY, 0, 0, 176, 208, 3);
              offsetY += k.a_16.a_2 + 5;
              g.setColor(0x0090FF);
              g.fillRect(15, offsetY, 146, k.I << 1);
              offsetY += k.I;
              k.a(g, k.a_13[k.y], 88, offsetY, 3);
              // k.h_5 is drawn at both ends of the bar; the right copy is shifted left by its own
              // a_2 and given the extra argument 2.
              k.h_5.a(g, 20, offsetY, 6);
              k.h_5.a(g, 176 - 20 - k.h_5.a_2, offsetY, 6, 2);
              
              k.i_6 = true;
              break;
            case 42: 
              k.j(g);
              k.a(g, k.a_4(j.a[k.B]), 10, 10, 176 - 20, 208 - 20 - 10, 20);
              offsetY = 10 + (k.o_2.b + 3);
              g.setColor(0xA9DAFF);
              g.fillRect(15, offsetY, 146, k.a_16.a_2 << 1);
              g.setColor(0x0090FF);
              g.drawRect(15, offsetY, 146, k.a_16.a_2 << 1);
              offsetY += k.a_16.a_2;
              k.h_5.a(g, 20, offsetY, 6, 0);
              k.h_5.a(g, 176 - 20, offsetY, 10, 2);
              
              k.a_16.a(g, k.a_4(570360138), 88, offsetY, 0, 0, 176, 208, 3);
              offsetY += k.a_16.a_2 + 3;
              g.setColor(0xA9DAFF);
              g.fillRect(15, offsetY, 146, k.i_4.b + 10);
              g.setColor(0x0090FF);
              g.drawRect(15, offsetY, 146, k.i_4.b + 10);
              offsetY += 3;
              k.i_4.a(g, 88, offsetY, 17);
              k.a_15[k.z].a(g, 88, offsetY, 17);
              // The two extra images are drawn over the item only when k.d_7[k.z] is not 1.
              if (k.d_7[k.z] != 1)
              {
                k.l_2.a(g, 88, offsetY, 17);
                k.n_3.a(g, 88, offsetY + k.l_2.b / 2, 3);
              }
              offsetY += k.i_4.b + 10;
              k.k(g);
              int lineHeight = k.b_11.a_2;
              // Each of the four stat rows takes one label line, one k.k_4 image and 2 pixels of
              // spacing.
              int handleHeight = lineHeight + k.k_4.b + 2;
              g.setColor(0xA9DAFF);
              g.fillRect(15, offsetY, 146, handleHeight * 3 + lineHeight + 2 + k.j_5.b + 10);
              g.setColor(0x0090FF);
              g.drawRect(15, offsetY, 146, handleHeight * 3 + lineHeight + 2 + k.j_5.b + 10);
              offsetY += 3;
              k.b_11.a(g, "SPEED:", 29, offsetY, 0, 0, 176, 208, 20);
              k.k_4.a(g, 29, offsetY + lineHeight + 1);
              k.b_11.a(g, "JUMP JACKS:", 29, offsetY + handleHeight, 0, 0, 176, 208, 20);
              k.k_4.a(g, 29, offsetY + handleHeight + lineHeight + 1);
              k.b_11.a(g, "HANDLING:", 29, offsetY + (handleHeight << 1), 0, 0, 176, 208, 20);
              k.k_4.a(g, 29, offsetY + (handleHeight << 1) + lineHeight + 1);
              k.b_11.a(g, "ACCELERATION:", 29, offsetY + handleHeight * 3, 0, 0, 176, 208, 20);
              k.k_4.a(g, 29, offsetY + handleHeight * 3 + lineHeight + 1);
              int dataWidth = k.k_4.a_2;
              int dataHeight = k.k_4.b;
              // Each clip width treats the j.g_2 entry as a percentage of k.k_4.a_2; 50 with a
              // width of 80 shows 40 pixels of k.j_5.
              g.setClip(30, offsetY + lineHeight + 2, j.g_2[(k.z * 4)] * dataWidth / 100, dataHeight);
              k.j_5.a(g, 30, offsetY + lineHeight + 2);
              g.setClip(30, offsetY + handleHeight + lineHeight + 2, j.g_2[(k.z * 4 + 1)] * dataWidth / 100, dataHeight);
              k.j_5.a(g, 30, offsetY + handleHeight + lineHeight + 2);
              g.setClip(30, offsetY + (handleHeight << 1) + lineHeight + 2, j.g_2[(k.z * 4 + 2)] * dataWidth / 100, dataHeight);
              k.j_5.a(g, 30, offsetY + (handleHeight << 1) + lineHeight + 2);
              g.setClip(30, offsetY + handleHeight * 3 + lineHeight + 2, j.g_2[(k.z * 4 + 3)] * dataWidth / 100, dataHeight);
              k.j_5.a(g, 30, offsetY + handleHeight * 3 + lineHeight + 2);
              offsetY += handleHeight * 3 + lineHeight + 2;
              offsetY += k.j_5.b + 10;
              k.l(g);
              g.setColor(0x0090FF);
              g.fillRect(15, offsetY, 146, k.I << 1);
              g.setColor(0x0090FF);
              g.drawRect(15, offsetY, 146, k.I << 1);
              k.a(g, j.c_3[k.z], 88, offsetY + k.I, 3);
              
              k.i_6 = true;
              break;
            case 43: 
              k.j(g);
              // Mode B = 0 gets a taller frame, because it adds a title bar above the image and a
              // two-line text panel below it.
              height = k.B == 0 ? 135 : 120;
              
              k.a(g, k.a_4(j.a[k.B]), 10, 20, 176 - 20, height, 20);
              offsetY = 20 + (k.o_2.b + 5);
              if (k.B == 0)
              {
                g.setColor(0xA9DAFF);
                g.fillRect(15, offsetY, 146, k.I << 1);
                g.setColor(0x0090FF);
                g.drawRect(15, offsetY, 146, k.I << 1);
                offsetY += k.I;
                k.a(g, j.a_2[k.A], 88, offsetY, 3);
                offsetY += k.I;
              }
              else
              {
                g.setColor(0xA9DAFF);
                g.fillRect(15, offsetY, 146, k.a_16.a_2 << 1);
                g.setColor(0x0090FF);
                g.drawRect(15, offsetY, 146, k.a_16.a_2 << 1);
                offsetY += k.a_16.a_2;
                k.h_5.a(g, 25, offsetY, 6);
                k.h_5.a(g, 176 - 25, offsetY, 10, 2);
                k.a_16.a(g, k.a_4(570360137), 88, offsetY, 0, 0, 176, 208, 3);
                offsetY += k.a_16.a_2;
              }
              offsetY += 5;
              g.setColor(0xA9DAFF);
              g.fillRect(15, offsetY, 146, k.b_10[k.A].b + 10);
              g.setColor(0x0090FF);
              g.drawRect(15, offsetY, 146, k.b_10[k.A].b + 10);
              offsetY += 5;
              
              k.b_10[k.A].a(g, 88, offsetY, 17);
              if ((k.B == 1) && (k.b_9[k.A] == 1)) {
                // (176 + width) >> 1 is the right edge of the centred image. With the 40 anchor
                // (BOTTOM|RIGHT) the k.c_9 image sits 10 pixels in from that corner.
                k.c_9[k.a_14[k.A]].a(g, (176 + k.b_10[k.A].a_2 >> 1) - 10, offsetY + k.b_10[k.A].b - 10, 40);
              } else if (k.c_8[k.A] != 1) {
                k.m_3.a(g, 88, offsetY, 17);
                k.n_3.a(g, 88, offsetY + k.m_3.b / 2, 3);
              }
              offsetY += k.b_10[k.A].b + 10;
              if (k.B == 0)
              {
                g.setColor(0xA9DAFF);
                g.fillRect(15, offsetY, 146, (k.a_16.a_2 << 1) + 15);
                g.setColor(0x0090FF);
                g.drawRect(15, offsetY, 146, (k.a_16.a_2 << 1) + 15);
                // Entry 6 shows two fixed text lines instead of the j.b_2 text looked up through
                // j.c_2.
                if (k.A != 6)
                {
                  offsetY += 5;
                  k.a_16.a(g, k.a_4(570360134), 88, offsetY, 0, 0, 176, 208, 17);
                  offsetY += k.a_16.a_2 + 5;
                  k.c_10.a(g, j.b_2[j.c_2[k.A]], 88, offsetY, 0, 0, 176, 208, 17);
                }
                else
                {
                  offsetY += 5;
                  k.a_16.a(g, k.a_4(570360135), 88, offsetY, 0, 0, 176, 208, 17);
                  offsetY += k.a_16.a_2 + 5;
                  k.a_16.a(g, k.a_4(570360136), 88, offsetY, 0, 0, 176, 208, 17);
                }
              }
              else
              {
                g.setColor(0x0090FF);
                g.fillRect(15, offsetY, 146, k.I << 1);
                g.setColor(0x0090FF);
                g.drawRect(15, offsetY, 146, k.I << 1);
                offsetY += k.I;
                k.a(g, j.a_2[k.A], 88, offsetY, 3);
              }
              k.i_6 = true;
              break;
            }
          }
          else
          {
            k.a_11 = "2";
            switch (k.q)
            {
            case 32: 
              // State 32 draws k.a_17 only when k.f_6 requests it and then clears the flag, while
              // 101 draws it on every frame.
              if (k.f_6)
              {
                k.a_17.a(g);
                k.f_6 = false;
              }
              break;
            case 101: 
              k.a_17.a(g);
              break;
            default: 
              break;
            }
            k.a_11 = "12";
          }
          if (k.a_7) {
            if (k.q == 32) {
              k.h(g);
            } else {
              // With no dialog active, this sleeps 85 ms inside paint while still holding k.a_20.
              if (k.b_6 != true)
              {
                try
                {
                  Thread.sleep(85L);
                }
                catch (InterruptedException localInterruptedException) {}
              }
              else if (k.b_6 == true)
              {
                // dialog box with up to two text lines stacked above it
                int x = k.k;
                int y = k.l;
                int width = k.m;
                int height = k.n;
                int dialogY2 = y;
                // Each text line that is present sits a further 10 + k.I above the one below it.
                // With y = 100, I = 8 and both lines set, b_5 is at 82 and a_6 at 64.
                int dialogY = y;
                int dialogMargin = 10 + k.I;
                int dialogWidth = width;
                if (k.b_5 != null)
                {
                  dialogY = dialogY - dialogMargin;
                  dialogY2 = dialogY;
                  // The clip is widened to the widest text measured by k.a(array, 0, length),
                  // split evenly between the two sides.
                  dialogWidth = Math.max(dialogWidth, k.a(k.b_5, 0, k.b_5.length));
                }
                if (k.a_6 != null)
                {
                  dialogY2 = dialogY - dialogMargin;
                  dialogWidth = Math.max(dialogWidth, k.a(k.a_6, 0, k.a_6.length));
                }
                int extraWidth = dialogWidth - width;
                g.setClip(x - extraWidth / 2, dialogY2, width + extraWidth, height + (y - dialogY2));
                // Style 3 skips the k.a(g, 0) call before drawing.
                if (k.i != 3) {
                  k.a(g, 0);
                }
                if (k.a_6 != null) {
                  k.a(g, k.a_6, k.E / 2, dialogY2);
                }
                if (k.b_5 != null) {
                  k.a(g, k.b_5, k.E / 2, dialogY);
                }
                switch (k.i)
                {
                case 3: 
                  g.setColor(15906560);
                  g.drawRect(x, y, width - 1, height - 1);
                  // The fill is (width - 4) · k.j_2 / 100; width 104 with j_2 = 50 fills 50
                  // pixels.
                  g.fillRect(x + 2, y + 2, (width - 4) * k.j_2 / 100, height - 4);
                  k.b_6 = true;
                  break;
                case 2: 
                case 5: 
                  k.b(g, x, y, width, height);
                  break;
                case 4: 
                  k.a_5.a(g, x, y);
                  break;
                case 1: 
                  g.setColor(7895160);
                  g.fillRect(x, y, width, height);
                  g.setColor(15906560);
                  int highlightX = x;
                  if (k.p <= 1) {
                    highlightX += 2;
                  }
                  // Row k.o is highlighted at y + 2 + o · I. The highlight moves 2 pixels right
                  // when k.p is 1 or less, and its width comes from k.m, which is also the width
                  // used here.
                  g.fillRect(highlightX + 2, y + 2 + k.o * k.I, k.m - 4 - 4, k.I);
                  k.b(g, x, y, width, height);
                  break;
                }
              }
            }
          }
          // States 56 and 57 never get the side arrows, and the arrows appear only while k.M is
          // positive.
          if ((k.q != 56) && (k.q != 57)) {
            if (k.M > 0)
            {
              k.m(g);
              int size = k.p_4.a_2 / 3;
              // k.p_4 is cut into three frames of width size, and k.L or k.K picks the frame for
              // each side. k.j_8 swaps which side gets which, and -1 hides that side.
              int leftDir = k.j_8 ? k.L : k.K;
              if (leftDir != -1) {
                k.p_4.a(g, size * leftDir, size, k.M, 0, 0, k.D - k.M, 20);
              }
              int rightDir = k.j_8 ? k.K : k.L;
              if (rightDir != -1) {
                k.p_4.a(g, size * rightDir, size, k.M, 0, k.E - size, k.D - k.M, 20);
              }
            }
          }
        }
        // When k.e_6 is set, k.m(g) and k.a(g, 16777215) run instead of copying the offscreen
        // image to the screen.
        if (k.e_6)
        {
          k.m(g);
          k.a(g, 16777215);
        }
        else
        {
          if ((k.g_6 == true) && (k.b_13 != null)) {
            screen.drawImage(k.b_13, 0, 0, 0);
          }
        }
        k.d_9 = false;
      }
      catch (Exception e)
      {
        // Recovery draws straight to the screen: it shows the k.a_11 tag with the exception text,
        // then sets k.a_23 to null.
        k.m(screen);
        k.a(screen, 0);
        screen.setColor(16777215);
        screen.drawString(k.a_11 + " : " + e.toString(), 0, 100, 20);
        e.printStackTrace();
        k.a_23 = null;
      }
    }
  }
  
  public final void commandAction(Command c, Displayable s)
  {
    // The Displayable is ignored; only the Command reaches k.
    k.a(c);
  }
  
  public final void sizeChanged(int w, int h)
  {
    // A height below k.D is answered by requesting full-screen mode again; any other size is
    // passed to k.b.
    if (h < k.D) {
      setFullScreenMode(true);
    } else {
      k.b(w, h);
    }
  }
}

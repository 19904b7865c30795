/*
 * Converts colors between sRGB, CIE XYZ and xyY, and packs light commands into byte arrays.
 * RgbToXyz and XyzToRgb apply the sRGB gamma curve and the D65 3x3 matrices, with RGB on a 0–255
 * scale and XYZ on a 0–100 scale. XyzToXyy and XyyToXyz convert between XYZ and chromaticity.
 * MoveToColor(byte, byte, byte, short) chains RgbToXyz and XyzToXyy, scales x and y by 65536 and
 * hands them to the short overload. That overload lays out the command code, x, y and transition
 * time, low byte first.
 */
package com.zennevex.light;

import android.util.Log;

public class RgbwLib
{
    /**
     * For example, white {255, 255, 255} gives linear values of 100 each, so X = 95.05, Y = 100.0
     * and Z = 108.9.
     */
    public static double[] RgbToXyz(double[] Rgb)
    {
        double[] XYZ = new double[3];
        double Var_R, Var_G, Var_B;

        double R = Rgb[0]/255;       //R from 0 to 255
        double G = Rgb[1]/255;        //G from 0 to 255
        double B = Rgb[2]/255;         //B from 0 to 255

        // Below 0.04045 the sRGB curve is linear. For example, 10/255 ≈ 0.0392 becomes 0.0392 /
        // 12.92 ≈ 0.00304.
        if(R > 0.04045)
            Var_R = Math.pow(((R + 0.055) / 1.055), 2.4);
        else
            Var_R = R / 12.92;
        if(G > 0.04045)
            Var_G = Math.pow(((G + 0.055) / 1.055), 2.4);
        else
            Var_G = G / 12.92;
        if(B > 0.04045)
            Var_B = Math.pow(((B + 0.055) / 1.055), 2.4);
        else
            Var_B = B / 12.92;

        Var_R = Var_R * 100;
        Var_G = Var_G * 100;
        Var_B = Var_B * 100;

        XYZ[0] = Var_R * 0.4124 + Var_G * 0.3576 + Var_B * 0.1805;     //X from 0 to 100
        XYZ[1] = Var_R * 0.2126 + Var_G * 0.7152 + Var_B * 0.0722;     //Y from 0 to 100
        XYZ[2] = Var_R * 0.0193 + Var_G * 0.1192 + Var_B * 0.9505;     //Z from 0 to 100


        return  XYZ;
    }
    /**
     * For white, the sum is 95.05 + 100 + 108.9 = 303.95, giving x ≈ 0.3127 and y ≈ 0.3290, with Y
     * kept at 100.
     */
    public static double[] XyzToXyy(double[] XYZ)
    {
        double[] XYY = new double[3];
        double sum = XYZ[0] + XYZ[1] + XYZ[2];
        // Black gives a sum of 0, so x and y are set to 0 instead of dividing by zero.
        if(sum > 0)
        {
            XYY[0] = (XYZ[0] / sum);    //x
            XYY[1] = (XYZ[1] / sum);    //y
        }
        else
        {
            XYY[0] = 0;    //x
            XYY[1] = 0;    //y
        }
        XYY[2] = XYZ[1];         //Y
        return  XYY;
    }

    /**
     * Inverse of XyzToXyy: X and Z are rebuilt from the chromaticity, scaled by Y/y.
     */
    public static double[] XyyToXyz(double[] xyY)
    {
        double [] XYZ = new double[3];
        double Scale = xyY[2] / xyY[1];
        XYZ[0] = Scale * xyY[0];     //X = Y / y * x
        XYZ[1] = xyY[2];     // Y
        XYZ[2] = Scale * (1 - xyY[0] - xyY[1]);     // =Y / y * (1 - x - y)
        return XYZ;
    }
    /**
     * The results are not clamped; an XYZ outside the sRGB gamut yields channels below 0 or above
     * 255.
     */
    public static double[] XyzToRgb(double[] XYZ)
    {
        double[] Rgb = new double[3];
        double var_X = XYZ[0] / 100;       //X from 0 to  95.047      (Observer = 2°, Illuminant = D65)
        double var_Y = XYZ[1] / 100;        //Y from 0 to 100.000
        double var_Z = XYZ[2] / 100;        //Z from 0 to 108.883

        double var_R = var_X *  3.2406 + var_Y * -1.5372 + var_Z * -0.4986;
        double var_G = var_X * -0.9689 + var_Y *  1.8758 + var_Z *  0.0415;
        double var_B = var_X *  0.0557 + var_Y * -0.2040 + var_Z *  1.0570;

        // 0.0031308 is the linear-space point matching 0.04045 in RgbToXyz, so the two curves
        // invert each other.
        if ( var_R > 0.0031308 )
        {
            var_R = 1.055 * Math.pow( var_R , ( 1 / 2.4 ) ) - 0.055;
        }
        else
        {
            var_R = 12.92 * var_R;
        }

        if ( var_G > 0.0031308 )
        {
            var_G = 1.055 * Math.pow(var_G, (1 / 2.4)) - 0.055;
        }
        else
        {
            var_G = 12.92 * var_G;
        }

        if ( var_B > 0.0031308 )
        {
            var_B = 1.055 * Math.pow(var_B, (1 / 2.4)) - 0.055;
        }
        else
        {
            var_B = 12.92 * var_B;
        }


        Rgb[0] = var_R * 255;     //R from 0 to 255
        Rgb[1] =  var_G * 255;     //G
        Rgb[2] = var_B * 255;     //B


        return Rgb;
    }

    public void SetMode(byte Mode)
    {
        byte[] Msg = new byte[2];
        Msg[0] = 0x42;
        Msg[1] = Mode;
    }

    public void OnOff(byte OnOff)
    {
        byte[] Msg = new byte[2];
        Msg[0] = 0x20;
        Msg[1] = OnOff;
    }

    /**
     * The transition time is stored low byte first. For example, 300 (0x012C) gives Msg[2] = 0x2C
     * and Msg[3] = 0x01; bytes 4–6 stay zero.
     */
    public void MoveToLevel(byte Level,short TransTime)
    {
        byte[] Msg = new byte[7];
        Msg[0] = 0x22;
        Msg[1] = Level;
        Msg[2] = (byte)(TransTime & 0xFF);
        Msg[3] = (byte)((TransTime>>8) & 0xFF);
    }

    public void MoveToColor(byte R,byte G, byte B,short TransTime)
    {
        double[] Rgb = new double[3];
        // Masking with 0xFF reads a signed byte as 0–255; for example, byte -1 becomes 255.0.
        Rgb[0] = (R & 0xFF) *1.0;
        Rgb[1] = (G & 0xFF) *1.0;
        Rgb[2] = (B & 0xFF) *1.0;
        double[] Xyz = RgbToXyz(Rgb);
        double[] Xyy = XyzToXyy(Xyz);
        Log.d("TAG","R=" + Rgb[0] + " G=" + Rgb[1] + " B=" + Rgb[2]
                + "    x=" + Xyz[0] + " y=" + Xyz[1] + " Z=" + Xyz[2]
                + "    x=" + Xyy[0] + " y=" + Xyy[1] + " Y=" + Xyy[2]);

        // White gives 0.3127 × 65536 ≈ 20493. Above 0.5 the cast wraps negative, but the low 16
        // bits are kept. For example, 0.64 gives 41943, which becomes short -23593, and both are
        // 0xA3D7, so the packed bytes match the unsigned value.
        short xx = (short)(Xyy[0] * 65536);
        short yy = (short)(Xyy[1] * 65536);
        MoveToColor(xx,yy,TransTime);
    }

    public void MoveToColor(short x,short y,short TransTime)
    {
        byte[] Msg = new byte[7];
        Msg[0] = 0x26;
        // x and y are packed low byte first; the 0xFF mask after the arithmetic shift keeps only
        // bits 8–15 even for negative shorts.
        Msg[1] = (byte)(x & 0xFF);
        Msg[2] = (byte)((x>>8) & 0xFF);

        Msg[3] = (byte)(y & 0xFF);
        Msg[4] = (byte)((y>>8) & 0xFF);

        Msg[5] = (byte)(TransTime & 0xFF);
        Msg[6] = (byte)((TransTime>>8) & 0xFF);
    }

    /**
     * The RGBW channels go in unchanged, followed by the transition time low byte first.
     */
    public void MoveToRgbw(byte R,byte G, byte B,byte W,short TransTime)
    {
        byte[] Msg = new byte[7];
        Msg[0] = 0x40;
        Msg[1] = R;
        Msg[2] = G;
        Msg[3] = B;
        Msg[4] = W;
        Msg[5] = (byte)(TransTime & 0xFF);
        Msg[6] = (byte)((TransTime>>8) & 0xFF);
    }
}

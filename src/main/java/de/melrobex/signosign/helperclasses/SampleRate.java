/*
 * Estimates how many signature points were recorded per unit of time by counting the points of the
 * longest pen stroke and dividing by that stroke's duration. A point whose pressure P is 0 starts
 * a new stroke, except at index 0, and only strokes of more than 20 points count. The timestamp
 * difference is divided by 1000, so millisecond timestamps yield samples per second.
 */
package de.melrobex.signosign.helperclasses;

import de.melrobex.signosign.subclasses.SignData;

import java.util.ArrayList;

public class SampleRate {

    public static int getSampleRate(ArrayList<SignData> datas)
    {
        int long_stroke_length = 0;
        int long_stroke_start = 0;
        int long_stroke_end = datas.size() - 1;
        int last_start_position = 0;

        for(int i = 0; i < datas.size(); i++)
        {
            // The stroke runs from last_start_position up to the point before i. The stored length
            // is one less than the point count, and the end is i - 1.
            if(datas.get(i).getP() == 0 && i != 0)
            {
                int stroke_length = i-last_start_position;

                if(stroke_length > 20) {
                    if(stroke_length - 1 > long_stroke_length) {
                        long_stroke_length = stroke_length - 1;
                        long_stroke_end = i - 1;
                        long_stroke_start = last_start_position;
                    }
                }
                last_start_position=i;
            }

            // The last stroke has no following zero-pressure point, so it is measured when the
            // loop reaches the last index.
            if(i == datas.size() -1)
            {
                int stroke_length = i-last_start_position;
                if(stroke_length > 20) {
                    if (stroke_length - 1 > long_stroke_length) {
                        long_stroke_length = stroke_length - 1;
                        long_stroke_end = i - 1;
                        long_stroke_start = last_start_position;
                        last_start_position = i;
                    }
                }
            }
        }

        // Calculate the average sample rate of the longest stroke, rounded down to a multiple of 10.
        // Without a long enough stroke, 60 is used.
        double i = 0.1;
        float samplerateHelp = 60.0f;

        // Example: a stroke length of 49 over timestamps 1000 to 1500 gives 49 / 0.5 = 98;
        // (int)(98 × 0.1) = 9, and 9 / 0.1 gives 90.
        if(long_stroke_length > 0) {
            float long_stroke_duration = (datas.get(long_stroke_end).getTimestamp() - datas
                    .get(long_stroke_start)
                    .getTimestamp()) / 1000f;

            float tmp = (float) long_stroke_length / long_stroke_duration;
            samplerateHelp = (int) ((int)(tmp * i) / i);
        }

        return (int)samplerateHelp;
    }
}

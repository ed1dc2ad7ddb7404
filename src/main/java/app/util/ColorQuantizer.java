package app.util;

/**
 Neural-net color quantizer that reduces 24-bit pixel data to a
 256-entry color map.*/
class ColorQuantizer {

    protected int learningRate;                // alpha decrease factor
    protected int[] netIndex;                  // for network lookup
    protected int[][] network;                 // the network itself
    protected int[] netBias;                   // bias and freq arrays for learning
    protected int[] netFreq;
    protected int[] radiusBias;
    protected byte[] pixels;
    protected int pixelCount;
    protected int sampleFactor;

    /**
     Creates a colormap generator.
     @param pixels  pixels, 3 bytes each
     @param pixelCount  number of bytes in pixels
     @param sampleFactor  sampling factor, 1 = slowest and best quality
     @see ColorQuantizer#process*/
    public ColorQuantizer(byte[] pixels, int pixelCount, int sampleFactor) {
        netIndex = new int[256];
        netBias = new int[256];
        netFreq = new int[256];
        radiusBias = new int[32];
        this.pixels = pixels;
        this.pixelCount = pixelCount;
        this.sampleFactor = sampleFactor;
        network = new int[256][];
        for (int i = 0; i < 256; i++) {
            network[i] = new int[4];
            int[] neuron = network[i];
            // Neurons start on the gray diagonal at 16*i. Components carry 4 extra fraction bits
            // until unbiasnet.
            neuron[2] = neuron[1] = neuron[0] = (i << 12) / 256;
            netFreq[i] = 256;
            netBias[i] = 0;
        }
    }

    /**
     Fills an rgb, colormap byte buffer from the network.
     @return the colormap*/
    public byte[] colorMap() {
        byte[] map = new byte[3 * 256];
        int[] index = new int[256];
        for (int i = 0; i < 256; i++) {
            // network[i][3] is the pre-sort index recorded by unbiasnet, so map slot i gets the
            // color of neuron i regardless of the green sort.
            index[network[i][3]] = i;
        }
        int k = 0;
        for (int i = 0; i < 256; i++) {
            int j = index[i];
            // Channels are written in the same order as the input triples.
            map[k++] = (byte) (network[j][0]);
            map[k++] = (byte) (network[j][1]);
            map[k++] = (byte) (network[j][2]);
        }
        return map;
    }

    /**
     Sorts the network by green value and builds the
     lookup table, netIndex.*/
    public void inxbuild() {
        int smallpos = 0;
        int smallval = 0;
        int j = 0;
        int startpos = 0;
        int previouscol = 0;
        // Selection sort on green. Whole neurons are swapped, including [3].
        for (int i = 0; i < 256; i++) {
            int[] p = network[i];
            smallpos = i;
            smallval = p[1]; // index on g

            // find smallest in i..255
            for (j = i + 1; j < 256; j++) {
                int[] q = network[j];
                if (q[1] < smallval) {
                    smallpos = j;
                    smallval = q[1]; // index on g
                }
            }
            int[] q = network[smallpos];

            // swap p (i) and q (smallpos) entries
            if (i != smallpos) {
                j = q[0];
                q[0] = p[0];
                p[0] = j;
                j = q[1];
                q[1] = p[1];
                p[1] = j;
                j = q[2];
                q[2] = p[2];
                p[2] = j;
                j = q[3];
                q[3] = p[3];
                p[3] = j;
            }
            // smallval entry is now in position i
            if (smallval != previouscol) {
                // netIndex[g] points to the middle of the run with green g. Greens with no neuron
                // point at the start of the next run.
                netIndex[previouscol] = (startpos + i) >> 1;
                for (j = previouscol + 1; j < smallval; j++) {
                    netIndex[j] = i;
                }
                previouscol = smallval;
                startpos = i;
            }
        }
        // Greens above the last run point at the final neuron.
        netIndex[previouscol] = (startpos + 255) >> 1;
        for (j = previouscol + 1; j < 256; j++) {
            netIndex[j] = 255;
        }
    }

    /**
     Main learning loop.*/
    public void learn() {
        // Below 1509 bytes every pixel is sampled.
        if (pixelCount < 1509) {
            sampleFactor = 1;
        }
        learningRate = 30 + (sampleFactor - 1) / 3;
        byte[] pixels = this.pixels;
        int lengthcount = pixelCount;
        // pixelCount counts bytes. Example: 300000 bytes with factor 10 gives 10000 samples and a
        // delta of 100.
        int samplepixels = pixelCount / (3 * sampleFactor);
        int delta = samplepixels / 100;
        for (int i = 0; i < 32; i++) {
            // Matches the later update formula with radius 32 and alpha 1024.
            radiusBias[i] = 1024 * (((1024 - (i * i)) * 256) / 1024);
        }

        // step through the pixels by a prime-sized stride
        int step;
        if (pixelCount < 1509) {
            step = 3;
        } else if ((pixelCount % 499) != 0) {
            step = 1497;
        } else if ((pixelCount % 491) != 0) {
            step = 1473;
        } else if ((pixelCount % 487) != 0) {
            step = 1461;
        } else {
            step = 1509;
        }

        int pos = 0;
        int alpha = 1024;
        int radius = 32;
        // alpha 1024 is the full learning rate. radius is biasedRadius >> 6, so 2048 gives 32.
        int biasedRadius = 2048; // radius scaled by 64
        for (int i = 0; i < samplepixels; ) {
            int b = (pixels[pos + 0] & 0xff) << 4;
            int g = (pixels[pos + 1] & 0xff) << 4;
            int r = (pixels[pos + 2] & 0xff) << 4;
            int j = contest(b, g, r);
            alterSingle(alpha, j, b, g, r);
            if (radius != 0) {
                alterNeighbours(radius, j, b, g, r);
            }

            pos += step;
            if (pos >= lengthcount) {
                pos -= pixelCount;
            }
            i++;
            if (delta == 0) {
                delta = 1;
            }
            // Roughly 100 times per run, alpha and radius shrink. A radius of 1 or less turns
            // neighbour updates off.
            if (i % delta == 0) {
                alpha -= alpha / learningRate;
                biasedRadius -= biasedRadius / 30;
                radius = biasedRadius >> 6;
                if (radius <= 1) {
                    radius = 0;
                }
                for (j = 0; j < radius; j++) {
                    // radiusBias[j] is alpha * (1 - j²/radius²) in units of 1/256.
                    radiusBias[j] = (radius * radius - j * j) * 256 / (radius * radius) * alpha;
                }
            }
        }
    }

    /**
     Returns the index of the colormap entry nearest to the given color.

     @param r  red component
     @param g  green component
     @param b  blue component
     @return the color map index*/
    public int map(int r, int g, int b) {
        // find closest entry
        int j = 1000;
        int a = 0;
        int b2 = 0;
        // g must be 0..255. The search starts at the neuron for that green, works outward both
        // ways and uses Manhattan distance.
        int preGreen = netIndex[g];    // index on g
        int[] p = null;
        int[] q = null;
        int preRed = preGreen - 1;                        // start at netIndex[g] and work outwards
        int answer = -1;

        // search upwards and downwards from netIndex[g]
        while ((preGreen < 256) || (preRed >= 0)) {
            if (preGreen < 256) {
                p = network[preGreen];
                a = p[1] - g;               // inx key
                // Neurons are sorted by green, so once the green gap alone reaches the best
                // distance, nothing further in this direction can win.
                if (a >= j) {  // stop iter
                    preGreen = 256;
                } else {
                    preGreen++;
                    if (a < 0) {
                        a = -a;
                    }
                    // p[0] is compared with r and p[2] with b.
                    b2 = p[0] - r;
                    if (b2 < 0) {
                        b2 = -b2;
                    }
                    a += b2;
                    if (a < j) {
                        b2 = p[2] - b;
                        if (b2 < 0) {
                            b2 = -b2;
                        }
                        a += b2;
                        if (a < j) {
                            j = a;
                            // Returns the original neuron index, which is the slot colorMap used.
                            answer = p[3];
                        }
                    }
                }
            }
            if (preRed >= 0) {
                q = network[preRed];
                a = g - q[1];                // inx key - reverse diff
                if (a >= j) {  // stop iter
                    preRed = -1;
                } else {
                    preRed--;
                    if (a < 0) {
                        a = -a;
                    }
                    b2 = q[0] - r;
                    if (b2 < 0) {
                        b2 = -b2;
                    }
                    a += b2;
                    if (a < j) {
                        b2 = q[2] - b;
                        if (b2 < 0) {
                            b2 = -b2;
                        }
                        a += b2;
                        if (a < j) {
                            j = a;
                            answer = q[3];
                        }
                    }
                }
            }
        }
        return (answer);
    }

    /**
     Learns the color map, then builds the lookup table.
     @return the colortable, RGB*/
    public byte[] process() {
        // Order matters: unbiasnet drops the fraction bits and records indices before inxbuild
        // sorts and indexes by green.
        learn();
        unbiasnet();
        inxbuild();
        return colorMap();
    }

    /**
     Removes the cumulative biasing (actually done so that we
     could sort the network in place).*/
    public void unbiasnet() {
        for (int i = 0; i < 256; i++) {
            // Drops the 4 fraction bits added by the << 4 scaling.
            network[i][0] >>= 4;
            network[i][1] >>= 4;
            network[i][2] >>= 4;
            // Recorded before inxbuild reorders the array.
            network[i][3] = i;
        }
    }

    /**
     Move neighbouring neurons towards the current sample

     @param radius  neighborhood radius
     @param i  center neuron index
     @param b  blue component
     @param g  green component
     @param r  red component*/
    protected void alterNeighbours(int radius, int i, int b, int g, int r) {

        int lo = i - radius;
        // Bounds are exclusive, so -1 and 256 still let neurons 0 and 255 be updated.
        if (lo < -1) {
            lo = -1;
        }
        int hi = i + radius;
        if (hi > 256) {
            hi = 256;
        }

        int j = i + 1;
        int k = i - 1;
        int m = 1;
        int[][] networkRef = network;
        int[] radiusBiasRef = radiusBias;

        while ((j < hi) || (k > lo)) {
            // m is the distance from i. The same bias applies on both sides.
            int rad = radiusBiasRef[m++];

            if (j < hi) {
                int[] p = networkRef[j++];
                try {
                    int divisor = p[0] - b;
                    // 262144 is 1024 * 256: the alpha scale times the radiusBias scale.
                    p[0] -= (rad * divisor) / 262144;
                    divisor = p[1] - g;
                    p[1] -= (rad * divisor) / 262144;
                    divisor = p[2] - r;
                    p[2] -= (rad * divisor) / 262144;
                } catch (Exception e) {
                }
            }

            if (k > lo) {
                int[] p = networkRef[k--];
                try {
                    int divisor = p[0] - b;
                    p[0] -= (rad * divisor) / 262144;
                    divisor = p[1] - g;
                    p[1] -= (rad * divisor) / 262144;
                    divisor = p[2] - r;
                    p[2] -= (rad * divisor) / 262144;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     Moves neuron i towards the current sample.
     @param alpha  learning fraction
     @param i  neuron index
     @param b  blue component
     @param g  green component
     @param r  red component*/
    protected void alterSingle(int alpha, int i, int b, int g, int r) {
        int[] n = network[i];                // alter hit neuron

        // Moves the neuron alpha/1024 of the way to the sample; alpha 1024 puts it on the sample.
        n[0] -= (alpha * (n[0] - b)) / 1024;
        n[1] -= (alpha * (n[1] - g)) / 1024;
        n[2] -= (alpha * (n[2] - r)) / 1024;
    }

    /**
     Finds the closest neuron, updates bias and frequency, and
     returns the best neuron after biasing.*/
    protected int contest(int b, int g, int r) {

        int bestd = Integer.MAX_VALUE;

        int bestbiasd = Integer.MAX_VALUE;
        int bestpos = -1;
        int bestbiaspos = -1;
        int[] n;
        int i;
        int dist;
        int biasdist;
        int betafreq = 0;

        for (i = 0; i < 256; i++) {
            n = network[i];
            dist = n[0] - b;                   // biased by color distance
            if (dist < 0) {
                dist = -dist;
            }
            int a = n[1] - g;
            if (a < 0) {
                a = -a;
            }
            dist += a;
            a = n[2] - r;
            if (a < 0) {
                a = -a;
            }
            dist += a;
            if (dist < bestd) {
                bestd = dist;
                bestpos = i;
            }
            // The biased choice favours neurons that have won less often, spreading wins across
            // all 256.
            biasdist = dist - ((netBias[i]) >> 12);
            if (biasdist < bestbiasd) {
                bestbiasd = biasdist;
                bestbiaspos = i;
            }
            // Each neuron's frequency decays by 1/1024 per sample, and its bias rises by that
            // amount shifted up 10 bits.
            betafreq = (netFreq[i] >> 10);
            netFreq[i] -= betafreq;
            netBias[i] += (betafreq << 10);
        }
        // Only the nearest unbiased neuron is charged for winning, while the biased pick is the
        // one that gets moved.
        netFreq[bestpos] += 64;
        netBias[bestpos] -= 65536;
        return (bestbiaspos);
    }
}

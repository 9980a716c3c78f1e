package util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import matrix.Tensor;

/**
 * Holds one batch at a time; each load call replaces the images and categories.
 */
public class CifarLoader {

    private File folder;
    private BufferedImage[] images;
    private int[] categories;

    /**
     * Label values as stored in the first byte of each record.
     */
    public static final int AIRPLANE = 0;
    public static final int AUTOMOBILE = 1;
    public static final int BIRD = 2;
    public static final int CAT = 3;
    public static final int DEER = 4;
    public static final int DOG = 5;
    public static final int FROG = 6;
    public static final int HORSE = 7;
    public static final int SHIP = 8;
    public static final int TRUCK = 9;

    public CifarLoader(File folder){
        this.folder = folder;
    }

    /**
     * Loads the Cifar-10 dataset into memory.
     * @param batch the data batch to retrieve. values above 5 load the testing data set. the rest are training batches
     * @param imageCountToLoad the number of items to load from the specified batch. Max is 10,000
     * @return true once loaded
     * @throws Exception if not a directory, does not exist, or cannot read the files
     */
    public boolean load(int batch, int imageCountToLoad) throws Exception {

        // Caps the count at 10000 images. A negative count makes the array allocation throw
        // NegativeArraySizeException.
        if(imageCountToLoad > 10000)
            imageCountToLoad = 10000;

        if(!folder.exists())
            throw new FileNotFoundException(folder.getPath());
        if(!folder.isDirectory())
            throw new Exception("Not a directory");

        File batchFile;
        // Any batch above 5 selects the test file.
        if(batch <= 5)
            batchFile = new File(folder.getPath()+"/data_batch_"+Integer.toString(batch)+".bin");
        else{
            batchFile = new File(folder.getPath()+"/test_batch.bin");
        }

        images = new BufferedImage[imageCountToLoad];
        categories = new int[imageCountToLoad];

        FileInputStream fis = new FileInputStream(batchFile);

        FileChannelInputStream in = new FileChannelInputStream(fis.getChannel());

        //Each image is 32x32, with its RGB color values separated
        for(int i = 0; i < imageCountToLoad; i++){

            BufferedImage newImage = new BufferedImage(32,32,BufferedImage.TYPE_INT_RGB);

            // If the file ends early, read returns -1. That -1 is stored as the label, and the
            // Color constructor throws on -1 channels.
            categories[i] = in.read();

            //Load each color section for the image
            int[] reds = new int[1024];
            int[] greens = new int[1024];
            int[] blues = new int[1024];

            for(int j = 0; j < 1024; j++){
                reds[j] = in.read();
            }

            for(int j = 0; j < 1024; j++){
                greens[j] = in.read();
            }

            for(int j = 0; j < 1024; j++){
                blues[j] = in.read();
            }

            //Set the images RGB values pixel by pixel
            for(int j = 0; j < 1024; j++) {
                // Row-major order, so j = 33 maps to x = 1, y = 1.
                newImage.setRGB(j % 32, j / 32, new Color(reds[j], greens[j], blues[j]).getRGB());
            }
            images[i] = newImage;
        }

        in.close();
        fis.close();

        return true;
    }

    /**
     * Returns the image at the specified index.
     * @param index the index of the image to get
     * @return the BufferedImage at the index
     */
    public BufferedImage getImage(int index){
        return images[index];
    }

    /**
     * Gets the category index of the specified image
     * @param index the index of the image to map to its category
     * @return the category id corresponding indexed image
     */
    public int getCategory(int index){
        return categories[index];
    }

    /**
     * Retrieves the category ID for the specified image if loaded,
     * @param image the image to retrieve the category ID for
     * @return the category ID, or -1 if it does not contain the image
     */
    public int getCategoryForImage(BufferedImage image){
        for(int i = 0; i < getImageCount();i++) {
            // BufferedImage equality is identity, so only the same instance held here matches, not
            // a copy with equal pixels.
            if(getImage(i).equals(image))
                return getCategory(i);
        }
        return -1;
    }

    /**
     * Returns the number of loaded images from the dataset.
     * @return the number of images loaded
     */
    public int getImageCount(){
        // images is null until load has run.
        return images.length;
    }

    /**
     * Converts a bufferedImage to our Tensor format.
     * @param image the image to convert
     * @return the Tensor representation
     */
    public static Tensor asTensor(BufferedImage image){

        Tensor toReturn = new Tensor(image.getWidth(),image.getHeight(),3);

        for(int i = 0; i < image.getWidth(); i++){
            for(int j = 0; j < image.getHeight(); j++){
                int argb = image.getRGB(i,j);
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8 ) & 0xFF;
                int b = (argb >> 0 ) & 0xFF;

                // Each matrix is indexed row = y, column = x. Scales 0..255 to 0..1, for example
                // 255 gives 1.0 and 128 gives about 0.502.
                toReturn.matrices[0].setW(j,i,(double)r/255d);
                toReturn.matrices[1].setW(j,i,(double)g/255d);
                toReturn.matrices[2].setW(j,i,(double)b/255d);
            }
        }

        return toReturn;
    }

    /**
     * Converts a Tensor to a BufferedImage.
     * @param t the Tensor to convert
     * @return the BufferedImage representation
     */
    public static BufferedImage asImage(Tensor t){

        BufferedImage toReturn = new BufferedImage(t.width,t.height,t.depth>=4 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);

        for(int j = 0; j < toReturn.getWidth();  j++){
            for(int k = 0; k < toReturn.getHeight(); k++){

                int r = 0;
                int g = 0;
                int b = 0;

                // Channels beyond the third are ignored. Missing channels stay 0.
                for(int i = 0; i < t.depth && i < 3; i++){
                    switch(i) {
                        case 0:
                            // Truncates rather than rounds: 0.502 * 255 = 128.01 becomes 128.
                            // Out-of-range values are clamped below.
                            r = (int) (t.matrices[i].getW(k,j) * 255);
                            break;
                        case 1:
                            g = (int) (t.matrices[i].getW(k,j) * 255);
                            break;
                        case 2:
                            b = (int) (t.matrices[i].getW(k,j) * 255);
                            break;
                    }
                }

                if(r > 255)r = 255;
                if(r < 0)r = 0;
                if(g > 255)g = 255;
                if(g < 0)g = 0;
                if(b > 255)b = 255;
                if(b < 0)b = 0;

                // Packs as 0xRRGGBB, so r = 1, g = 2, b = 3 gives 0x010203.
                int rgb = r;
                rgb = (rgb << 8) + g;
                rgb = (rgb << 8) + b;

                // Opaque, for the images that have an alpha channel.
                toReturn.setRGB(j,k,0xFF000000 | rgb);
            }
        }
        return toReturn;
    }

    /**
     * Returns the String name for the provided image category id.
     * @param category the categoryID to produce a String name for
     * @return the String name if it exists, "Unknown" otherwise
     */
    public String getCategoryString(int category){

        String name = "";

        switch(category){
            case AIRPLANE:
                name = "Airplane";
                break;
            case AUTOMOBILE:
                name = "Automobile";
                break;
            case BIRD:
                name = "Bird";
                break;
            case CAT:
                name = "Cat";
                break;
            case DEER:
                name = "Deer";
                break;
            case DOG:
                name = "Dog";
                break;
            case FROG:
                name = "Frog";
                break;
            case HORSE:
                name = "Horse";
                break;
            case SHIP:
                name = "Ship";
                break;
            case TRUCK:
                name = "Truck";
                break;
            default:
                name = "Unknown";
        }

        return name;
    }

}

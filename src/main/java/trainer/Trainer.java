package trainer;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import java.util.List;
import java.util.Random;

import loss.Loss;

import matrix.Tensor;

import model.NeuralNetwork;

import util.CLUtils;
import util.FileIO;
import util.NNDevice;

/**
 * The Trainer handles the outer training loop, handling multiple epochs and applying the results to the model
 * along with other extra functionality (loading/saving, reporting, etc)
 *
 */
public class Trainer {

    private Optimizer method;
    /**
     * Set to null by dispose; train checks this before touching the graph.
     */
    private Graph trainGraph;

    /**
     * Builds a graph with backpropagation enabled and no device arguments, the same graph
     * createGraph returns when no device is given.
     */
    public Trainer(Optimizer method){
        this.method = method;
        trainGraph = new Graph(true);
    }

    /**
     * One device gives a single-device graph. Two or more devices use only the first two. An empty
     * array or a null first entry falls back to the plain graph.
     */
    public Trainer(Optimizer method, NNDevice... dev) throws Exception{
        this.method = method;
        trainGraph = createGraph(dev,true);
    }

    /**
     * Trains the provided Neural Network for a given number of epochs
     * @param model the model to train
     * @param learningRate the size of the update step relative to learning algorithm
     * @param epochs the number of epochs to train for.
     * @param data the data set to use for training, validation, and testing
     * @param reportEveryNthEpoch the number of epochs between reporting results
     * @param savefile the file used when loading from and autosaving to a saved state
     * @param loadFromSave should the model be initialized from a previously saved state
     * @param autosave should the model save progress to file every epoch
     * @return the final reported loss (either testing or validation if available, training otherwise)
     * @throws Exception if trainer has been disposed, the training loss is invalid, or autosaving fails
     */
    public double train(NeuralNetwork model, double learningRate, int epochs, DataSet data, int reportEveryNthEpoch,
                      String savefile, boolean loadFromSave, boolean autosave, Random rng) throws Exception {

        // Fails with a clear message after dispose instead of a NullPointerException further in.
        if(trainGraph == null)
            throw new Exception("Trainer disposed");

        if(loadFromSave) {
            System.out.println("initializing model from saved state...");
            // A failed load is printed and swallowed, so training continues from whatever weights
            // the model already holds.
            try {
                FileIO.loadNeuralNetwork(savefile, model);
            }catch(Exception e){
                System.out.println("Oops. Unable to load from a saved state.");
                System.out.println("WARNING: "+e.getMessage());
                System.out.println("Continuing from freshly initialized model instead.");
            }
        }

        // Returned unchanged when epochs is zero or negative.
        double result = 1;
        for (int epoch = 0; epoch < epochs; epoch++) {
            String show = "Trainer: epoch["+Integer.toString(epoch+1)+"/"+Integer.toString(epochs)+"]";
            System.out.println(show);

            //Run training forward, backward, and update
            double reportedLossTrain = passTensors(learningRate,model, data.training, true,  data.lossTraining,  data.lossReporting);
            System.gc();

            // Validation and then testing overwrite this below, so the returned loss is testing if
            // present, else validation, else training.
            result = reportedLossTrain;

            if( Double.isNaN(reportedLossTrain) || Double.isInfinite(reportedLossTrain)){
                throw new Exception("WARNING: invalid value for training loss. Try lowering learning rate.");
            }

            double reportedLossValidation = 0;
            double reportedLossTesting = 0;

            //Run validation set as forward only
            if(data.validation!=null) {
                reportedLossValidation = passTensors(learningRate,model, data.validation, false, data.lossTraining, data.lossReporting);
                result = reportedLossValidation;
            }

            //Run testing set as forward only
            if(data.testing!=null) {
                reportedLossTesting = passTensors(learningRate,model, data.testing, false, data.lossTraining, data.lossReporting);
                result = reportedLossTesting;
            }

            //Print current loss for all available data sets
            show = "train loss = "+String.format("%.5f",reportedLossTrain);
            if(data.validation!=null)
                show+="valid loss = "+String.format("%.5f",reportedLossValidation);
            if(data.testing!=null)
                show+="test loss  = "+String.format("%.5f",reportedLossTesting);

            System.out.println(show);

            //Print custom report
            if(epoch%reportEveryNthEpoch == reportEveryNthEpoch-1){
                data.DisplayReport(model,rng);
            }

            // Overwrites savefile every epoch, after the report.
            if(autosave){
                System.out.println("Autosaving model...");
                FileIO.saveNeuralNetwork(savefile,model);
                System.out.println("Complete!");
            }

            //If the loss function is reporting perfect results for both training and validation, halt training.
            //Does not include testing even if available, as it should not be used during training.
            if(reportedLossTrain == 0 && reportedLossValidation == 0) {
                System.out.println("Optimal loss reached. Trainer done.");
                break;
            }

        }
        return result;
    }

    /**
     * Helper function to create a graph using the available devices
     * @param dev the devices to use for computation
     * @param applyTraining true if training, false if just running (release memory along the way)
     * @return the graph that was created
     * @throws Exception if the provided device(s) do not exist or is already in use
     */
    private synchronized Graph createGraph(NNDevice[] dev, boolean applyTraining) throws Exception {
        // Any null or empty device list falls back to the plain graph.
        if(dev == null || dev.length == 0 || dev[0] == null)
            return new Graph(applyTraining);
        else if(dev.length == 1)
            return CLUtils.createGraph(dev[0], applyTraining);
        else
            return CLUtils.createGraph(dev[0], dev[1], applyTraining);
    }

    /**
     * Cleans up the graph and associated context memory.
     * Must be called if running with OpenCL.
     */
    public void dispose(){
        // A second call throws NullPointerException because trainGraph is already null.
        trainGraph.cleanUp();
        trainGraph = null;
    }

    /**
     * Passes a list of TensorSequences through the graph for the desired purpose
     * @param sequences the sequences to pass through the model
     * @param applyTraining true to backpropagate and update the model after each sequence
     * @return the average reported loss, or the first invalid loss encountered
     */
    private double passTensors(double learningRate, NeuralNetwork model, List<DataSequence> sequences, boolean applyTraining, Loss lossTraining, Loss lossReporting) throws Exception {

        if(!applyTraining){
            trainGraph.setApplyingBackprop(false);
        }

        double numerLoss = 0;
        double denomLoss = 0;
        int sequenceNumber = 0;

        for(DataSequence seq: sequences){

            System.out.println("Trainer: Passing sequence "+ Integer.toString(sequenceNumber+1) + "/"+Integer.toString(sequences.size()));
            sequenceNumber++;

            // Clears model state so nothing carries over from the previous sequence.
            model.resetState();

            //Status updates for long sequences
            long startTime = System.currentTimeMillis();
            double counter = 0;

            //loop through and forward each time step.
            for(int step = 0; step < seq.getSequenceLength(); step++){
                DataStep ts = seq.getDataStep(step);

                //Status updates for long sequences
                if(System.currentTimeMillis()-startTime >= 10000){
                    System.out.println(counter/seq.getSequenceLength()*100 + "% done with forward pass");
                    startTime = System.currentTimeMillis();
                    System.gc();
                }
                counter++;

                //Forward
                Tensor out = model.forward(ts.input, trainGraph);

                //Loss
                if(ts.targetOutput != null){
                    // Loss is taken per depth slice, so targetOutput needs at least out.depth
                    // matrices.
                    for(int i = 0; i < out.depth; i++) {
                        double stepLoss = lossReporting.measure(out.matrices[i], ts.targetOutput.matrices[i]);
                        if( Double.isNaN(stepLoss) || Double.isInfinite(stepLoss)){
                            // Returns the NaN or infinite value at once; train turns it into an
                            // exception for the training pass. Backprop is switched back on first.
                            if(!applyTraining)
                                trainGraph.setApplyingBackprop(true);
                            return stepLoss;
                        }
                        numerLoss+= stepLoss;
                        if(applyTraining)
                            lossTraining.backward(out.matrices[i],ts.targetOutput.matrices[i]);
                    }
                    // Counts steps that have a target, not slices. With depth 3 and 4 such steps,
                    // 12 slice losses are summed and divided by 4. With no targets at all the
                    // result is 0/0, which is NaN.
                    denomLoss++;
                }
            }

            if(applyTraining){
                System.out.println("Backpropagating and updating Model parameters...");
                // Runs once per sequence after every step is forwarded, so gradients from all
                // steps are applied in a single update.
                trainGraph.backward();
                method.updateParameters(model, learningRate, seq.getSequenceLength());
                System.out.println("Pass Complete!");
            }

            System.gc();
        }

        if(!applyTraining){
            trainGraph.setApplyingBackprop(true);
        }

        model.resetState();//TODO: make resetting this optional, maybe include as a parameter in the function call?
        return numerLoss/denomLoss;
    }
}

package com.obredor.tools.png;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**PNG-File converter and copy tool*/
public class CopyAndConvertResources {

	//static variables
	private static final String PNG_FILE_EXTENSION = ".png";
	private static final String OUTPUT_DIR_EXTENSION = "_temp";
	
	private static File inputFolder;
	private static File outputFolder;
	
	/**
	 * Stays false unless a third argument is given; parseBoolean yields true only for "true",
	 * ignoring case.
	 */
	private static Boolean searchInSubdirectories = false;
	
	public static void main(String[] args) throws IOException {
		validateArgs(args);
		
		// inputFolder stays null after a help request or too many arguments, and then nothing is
		// processed.
		if(null != inputFolder){
			File[] fileList = null;
			
			try{
				fileList = getFileList(inputFolder, searchInSubdirectories);
			}catch(NullPointerException npe){
				System.out.println("The input directory probably doesn't exist!");
				npe.printStackTrace();
			}
			
			if(null != fileList){
				for(File file : fileList ) {
					copyAndConvertPng(file);
				}
			}
		}
	}

// helper methods	
	/**
	 * Validates commandline arguments and initializes global variables
	 * information.
	 */
	private static void validateArgs(String args[]) {
		if (args.length == 0) { // use the working directory as fallback when it wasn't specified
			printHelpMessage(true);
			inputFolder = new File(System.getProperty("user.dir"));
			// With no arguments the output is a sibling folder, e.g. "/work/proj" becomes
			// "/work/proj_temp".
			outputFolder = new File(inputFolder.getPath() + OUTPUT_DIR_EXTENSION);
		}else {
			String arg = args[0];
			if (args.length == 1) { // only a input directory was specified
				if(arg.equals("?") || arg.equals("-?") || arg.equals("-h")){
					printHelpMessage(false);
				}else{
					// An argument starting with a backslash is taken as relative to the working
					// directory and appended to it as is.
					if(arg.startsWith("\\")){
						inputFolder = new File(System.getProperty("user.dir")+ arg);
					}else{
						inputFolder = new File(arg);
					}
					// With a single argument the output folder is the input folder, so each PNG is
					// read fully and then overwritten in place.
					outputFolder = new File(inputFolder.getPath());
				}
			} else if (args.length == 2) { // an input directory and an ouput directory was specified
				inputFolder = new File(arg);
				outputFolder = new File(args[1]);
			} else if (args.length == 3) { // an input directory, an ouput directory and the subdirectory flag were specified
				inputFolder = new File(arg);
				outputFolder = new File(args[1]);
				searchInSubdirectories = Boolean.parseBoolean(args[2]);
			} else {
				System.out.println("ERROR: too many arguments!");
				printHelpMessage(false);
			}
		}
		printDirectoryInformation();
	}
	
	/**Prints information to the commandline*/
	private static void printHelpMessage(boolean processing){
		System.out.println("You can specify an input and an output directory by passing them as arguments (inputDir, outputDir)");
		System.out.println("If you don't specify an output directory, the PNGs will be replaced");
		System.out.println("You can also define if subdirectories should be included to the search or not by giving 'true' or 'false' as optional 3rd paramter");
		if(processing){
			System.out.println("Because nothing is specified now, this directory is going to be used!");
		}
	}
	
	/**Prints information to the commandline*/
	private static void printDirectoryInformation() {
		// Either folder may still be null here, so the NullPointerException is swallowed.
		try{
			System.out.println("Using input directory <" + inputFolder.getPath()+ ">");
			System.out.println("Using output directory <" + outputFolder.getPath() + ">");
			System.out.println();
		} catch (NullPointerException ignore) {}
	}
	
	/**
	 * Copies a File to an output directory. PNG-Files are redrawn in ARGB format and are 
	 * rewritten with alpha channel information.
	 */
	private static void copyAndConvertPng(File file) throws IOException{
		Path outputFile = Paths.get(outputFolder.getPath(), getSubpath(file)); // generate path for copied PNG
		
		if(!outputFile.getParent().toFile().exists()){ // if the subfolder doesnt exist
			outputFile.getParent().toFile().mkdirs();  // create it
		}
		// The check is case-sensitive, so ".PNG" files take the plain copy branch.
		if(file.getName().endsWith(PNG_FILE_EXTENSION)){ // use the extra png conversion if it is a .png file

			convertPNG(file, outputFile);

		}else{ // use standard java io API for every other non PNG file type
			try{
				Files.copy(file.toPath(), outputFile, StandardCopyOption.REPLACE_EXISTING);
			}catch(Exception e){
				System.out.println("Skipped file <" + outputFile.getFileName() + "> " + e.getMessage());
			}
		}
	}
	

	private static void convertPNG(File inputFile, Path outputFile){
		try {

			BufferedImage img = ImageIO.read(inputFile);
			if(img == null){ // no registered reader could decode the file
				System.out.println("Skipped file <" + outputFile.getFileName() + "> ");
				return;
			}
			
			//redraw png in ARGB
			// takes information about width and height from the PNG header
			BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);				
			Graphics2D graphics = copy.createGraphics();
			
			//draw full transparent background with no color information
		    graphics.setColor(new Color(255, 255, 255, 0));
		    graphics.fillRect(0, 0, copy.getWidth(), copy.getHeight());
			// redraw the original image with now set alpha channel to the copy
		    graphics.drawImage(img, 0, 0, null); 

		    ImageIO.write(copy, "png", outputFile.toFile());
		}catch(IOException e){
			System.out.println("Skipped file <" + outputFile.getFileName() + "> " + e.getMessage());
		}
	}

	//Helpers
	/**
	 * The Path from a File to its equivalent location in the output directory 
	 */
	private static String getSubpath(File file) {
		// Relies on every listed file path starting with the input folder's path, so cutting that
		// many characters leaves the relative rest. For example, input "res" and file
		// "res/icons/a.png" give "/icons/a.png", which copyAndConvertPng joins under the output folder.
		int inputLength = inputFolder.getPath().length();
		return file.getPath().substring(inputLength);
	}
	
	/**
	 * Lists the PNGs of a directory, or, when wanted, all files of the directory
	 * and all its subfolders
	 */
	private static File[] getFileList(File directory, boolean subdirectories) {
		FilenameFilter pngFiles = new FilenameFilter(){
			public boolean accept(File dir, String name) {
				if(name.endsWith(PNG_FILE_EXTENSION)){
					return true;
				}else{
					return false;
				}				
			}			
		};
		
		// Only the recursive mode returns non-PNG files, so plain copies happen only there.
		if(!subdirectories){
			return directory.listFiles(pngFiles);
		}else{
			 ArrayList<File> fList = new ArrayList<File>();
			 listf(directory, fList);
			 return fList.toArray(new File[fList.size()]);
		}
	}
   
	/**
	 * Adds all files in a directory and its subdirectories to the given list
	 */
	private static void listf(File directory, ArrayList<File> files) {
		File[] fList = directory.listFiles();
		
		// listFiles returns null for a missing or unreadable directory. For the input folder the
		// resulting exception reaches the catch in main; an unreadable subfolder is skipped.
		if(null == fList && directory != inputFolder){
			System.out.println("Skipped directory <" + directory.getName() + ">");
			return;
		}
		for(File file : fList) {
			if (file.isFile()) {
				files.add(file);
			} else if (file.isDirectory()) {
				listf(file, files);
		   }
		}
   }
}

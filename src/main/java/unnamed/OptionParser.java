package unnamed;

/**
 * The parser wades through an argument array looking for options
 */
public class OptionParser {
	public String[] args;
	public String optionString;
	public int currentIndex;
	public boolean finished;
	public boolean argumentPending;

	/**
	 * Constructor
	 *
	 * @param args the command line arguments
	 * @param optionString the string that identifies the options possible
	 */
	public OptionParser(String[] args, String optionString) {
		this.args = args;
		this.optionString = optionString;
		this.currentIndex = 0;
		this.finished = false;
		this.argumentPending = false;

		// With no arguments the parser starts finished, and nextOption returns '\0'.
		if (args.length == 0) {
			finished = true;
		}
	}

	/**
	 * Get the potential option character
	 *
	 * @return A character denoting the option
	 */
	public char nextOption() throws OptionException {

		char retval = '\0';

		if (finished) {
			return retval;
		}

		argumentPending = false;

		// Check if any arguments left
		// 
		if (currentIndex == args.length) {
			finished = true;
			return retval;
		}

		// The first argument without a leading dash ends option parsing, and getIndex then points
		// at it.
		if (!args[currentIndex].startsWith("-")) {
			finished = true; // No moreOptions
			return retval;
		}
		
		if (args[currentIndex].length() == 1) {
			// Check for the case that "-" is an option itself
			if (currentIndex + 1 >= args.length) {
				currentIndex++;
				throw (new OptionException("Stray '-'"));
			}
			
			// A "-" followed by another "-" consumes both and ends parsing.
			if (args[currentIndex + 1].compareTo("-") == 0) {
				finished = true;
				currentIndex += 2;
				return retval;
			}

			currentIndex++;	// Skip this one
			throw (new OptionException("Stray '-'"));
		}

		// Extract the character after the "-"
		retval = args[currentIndex].charAt(1);

		int i = optionString.indexOf(retval);
		if (i == -1) {
			currentIndex++;
			throw (new OptionException("Unknown option -" + retval));
		}

		// A ':' after an option letter means the option takes an argument. For example, with "ab:"
		// the option -b needs a value.
		if (i + 1 < optionString.length() && optionString.charAt(i + 1) == ':') {
			// Need an argument

			if (currentIndex + 1 >= args.length) {
				// The index moves past the rejected option, so the caller can keep parsing after
				// the exception.
				currentIndex++;	// Skip this one
				throw (new OptionException("Argument for -" + retval + " expected"));
			}

			if (args[currentIndex + 1].startsWith("-")) {
				currentIndex++;	// Skip this one
				throw (new OptionException("Argument for -" + retval + " expected"));
			}
			argumentPending = true;
			// This moves past the argument, which getOptionArgument then reads at currentIndex -
			// 1.
			currentIndex++;
		}

		// Ignore this one
		currentIndex++; //There is a next one...

		return retval;
	}

	/**
	 * Get the current argument index
	 *
	 * @return the current argument index
	 */
	public int getIndex() {
		return currentIndex;
	}

	/**
	 * Get the next option argument
	 *
	 * @return The option's argument
	 */
	public String getOptionArgument() {
		if (!finished & argumentPending) {
			return args[currentIndex - 1];
		} else {
			return null;
		}
	}
}

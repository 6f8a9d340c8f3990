This is the last wave of the attack. Hold the line, commander!

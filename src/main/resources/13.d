The base is lost. The enemy fleet has broken through our defence.

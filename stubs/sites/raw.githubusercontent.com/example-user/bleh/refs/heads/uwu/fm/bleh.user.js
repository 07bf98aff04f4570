console.log("bleh");
